/*
 * Builds the fit editor's tactical mode section and routes every mode change through the undo/redo
 * queue. Key shortcuts, the carousel and the selector row all call setTacticalModeAction, which
 * records the fit's current mode so the edit can later be reverted. TacticalModeSection emits a
 * title row and a slot row, and returns how many grid rows it used so that the following sections
 * can continue below it. A fit without a tactical mode gets no rows.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import compose.input.onKeyShortcut
import compose.widgets.GridScope

import eve.data.ShipType
import eve.data.TacticalModeType

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.TacticalMode
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayedTacticalModeEffect
import ixlavik.ui.shortName
import ixlavik.utils.onEmptyQueryReturn

/**
 * Picks the DEFENSE mode for ships that have tactical modes, and returns null for any other ship
 * type.
 */
fun initialTacticalMode(shipType: ShipType): TacticalModeType? =
    IxlavikContext.eveData.tacticalModeTypesOrNull(shipType)?.let { tacticalModes ->
        tacticalModes.get(TacticalModeType.Kind.DEFENSE)
    }

fun Modifier.tacticalModeKeyShortcuts(fit: Fit, undoRedoQueue: FitEditorUndoRedoQueue): Modifier {
    val shipType = fit.ship.type
    // Ship types without tactical mode types get the modifier back unchanged, so no shortcuts are
    // registered for them.
    val tacticalModes = IxlavikContext.eveData.tacticalModeTypesOrNull(shipType)
        ?: return this
    return this
        .onKeyShortcut(FitEditorKeyShortcuts.setDefenseMode) {
            setTacticalModeAction(fit, tacticalModes.get(TacticalModeType.Kind.DEFENSE))
                ?.let { undoRedoQueue.performAndAppend(it) }
        }
        .onKeyShortcut(FitEditorKeyShortcuts.setSharpshooterMode) {
            setTacticalModeAction(fit, tacticalModes.get(TacticalModeType.Kind.SHARPSHOOTER))
                ?.let { undoRedoQueue.performAndAppend(it) }
        }
        .onKeyShortcut(FitEditorKeyShortcuts.setPropulsionMode) {
            setTacticalModeAction(fit, tacticalModes.get(TacticalModeType.Kind.PROPULSION))
                ?.let { undoRedoQueue.performAndAppend(it) }
        }
}

/**
 * Returns an action switching the fit to the given tactical mode, or `null` if it is already in that mode.
 */
private fun setTacticalModeAction(fit: Fit, newMode: TacticalModeType): FitEditingAction? {
    // Requires the fit to already have a tactical mode. The previous type is captured here, at
    // creation time, so revertEdit restores the mode the fit had before this action.
    val prevMode = fit.tacticalMode!!.type
    // Returning null means choosing the mode the fit already has adds no entry to the undo
    // history.
    if (prevMode == newMode) return null
    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            setTacticalMode(fit, newMode)
        }
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            setTacticalMode(fit, prevMode)
        }
    }
}

// region Composables
@Composable
private fun rememberAutoSuggest(shipType: ShipType, carousel: Carousel<TacticalModeType>): suspend (String) -> List<TacticalModeType> {
    val autoSuggest = IxlavikContext.autoSuggest.tacticalModes(shipType)
    // Keyed on both the auto-suggest and the carousel, so the wrapped function is rebuilt when
    // either one changes.
    return remember(autoSuggest, carousel) {
        // An empty query lists every carousel mode in carousel order instead of running a search.
        autoSuggest.onEmptyQueryReturn { carousel.items }
    }
}

@Composable
private fun TacticalModeSelectorRow(
    scope: GridScope.GridRowScope,
    carousel: Carousel<TacticalModeType>,
    onTacticalModeSelected: (TacticalModeType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val shipType = localFit.current.ship.type
    val autoSuggest = rememberAutoSuggest(shipType, carousel)
    scope.ItemSelectorRow(
        onItemSelected = { onTacticalModeSelected(it) },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        createText = { with(IxlavikContext.eveData) { it.shortName() } },
        placeholder = "Tactical mode"
    )
}
@Composable
private fun GridScope.GridRowScope.TacticalModeSlotContent(
    tacticalMode: TacticalMode,
    carousel: Carousel<TacticalModeType>,
) {
    // Leaves the first two columns empty. The mode name goes into cell(2, 4), the effect text into
    // column 6, and the row ends with an empty price cell.
    emptyCell(0)
    emptyCell(1)
    cell(2, 4) {
        CarouselSlotContent(
            carousel,
            tacticalMode.type,
            Modifier.fillMaxWidth(),
            createText = { with(IxlavikContext.eveData) { it.shortName() } }
        )
    }
    cell(6) {
        TextAndTooltipCell(displayedTacticalModeEffect(localFit.current, tacticalMode))
    }
    EmptyPriceCell()
}

@Composable
private fun TacticalModeRow(
    scope: GridScope,
    currentMode: TacticalMode,
    actions: TacticalModeActions,
) {
    val shipType = localFit.current.ship.type
    val carousel = rememberTacticalModeCarousel(shipType)
    scope.SlotRow(
        modifier = Modifier.testTag("tactical-mode-slot"),
        keyShortcuts = Modifier.carouselShortcuts(carousel, currentMode.type) { newMode ->
            actions.setTacticalMode(newMode, true)
        },
        illegalFittingError = currentMode.illegalFittingReason,
        selectorRow = { onEditingCompleted ->
            TacticalModeSelectorRow(
                this, carousel,
                onTacticalModeSelected = { newMode ->
                    actions.setTacticalMode(newMode)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = {
            TacticalModeSlotContent(currentMode, carousel)
        }
    )
}

@Composable
private fun tacticalModeSectionTitle(): AnnotatedString = buildAnnotatedString {
    append("Tactical Mode")
    append("  ")
    // Renders the shortcut hint in the section title's extra-info text style, set apart from the
    // title by two spaces.
    withStyle(IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo) {
        append("Shift-1·2·3")
    }
}

@Composable
fun GridScope.TacticalModeSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // Returning 0 before any content is emitted tells the caller this section used no rows.
    val tacticalMode = fit.tacticalMode ?: return 0

    SectionTitleRow(firstRowIndex, isFirst, tacticalModeSectionTitle())

    inRow(firstRowIndex + 1) {
        val undoRedoQueue = localFitEditorUndoRedoQueue.current
        TacticalModeRow(
            this,
            tacticalMode,
            remember(fit, undoRedoQueue) {
                TacticalModeActions(
                    setTacticalMode = { newTacticalMode, triggerCarouselAnimation ->
                        setTacticalModeAction(fit, newTacticalMode)?.let { action ->
                            undoRedoQueue.performAndAppend(
                                action.withCarouselAnimation(triggerCarouselAnimation)
                            )
                        }
                    },
                )
            }
        )
    }
    // Two rows are used: the title at firstRowIndex and the mode slot at firstRowIndex + 1.
    return 2
}
// endregion

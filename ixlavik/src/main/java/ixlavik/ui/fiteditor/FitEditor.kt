/*
 * Edits a fit as a grid of sections: tactical mode, subsystems, one rack per slot type with charge
 * rows, drones, implants, boosters, cargo, environments, incoming damage, remote fits, remote
 * modules and remote drones. Each section draws its rows from a running row index and returns how
 * many rows it used. Every change becomes a FitEditingAction whose perform and revert blocks run
 * in the fitting engine's modification scope, and it is passed to the fit's
 * FitEditorUndoRedoQueue, which runs edits one at a time and keeps the undo history. List sections
 * share ListSection and ItemList, which rebuild the whole list from Spec values on each edit.
 * Composition locals carry the fit, queue, rules, window manager, fit opener and dialog host down
 * to SlotRow, which handles focus, shortcuts, the context menu and switching to an
 * ItemSelectorRow.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.setText
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import compose.widgets.VerticallyCenteredRow
import compose.widgets.defaultTextItemContent

import eve.data.Attribute
import eve.data.Attributes
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DamageType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.Mutaplasmid
import eve.data.Mutation
import eve.data.PirateImplantSet
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.asCpu
import eve.data.asDistance
import eve.data.asPower

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ixlavik.FitHandle
import ixlavik.ItemsPriceInfo
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Booster
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.fitting.RemoteEffect
import ixlavik.isFlagship
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.ActionsMenuScope
import ixlavik.ui.FitOpener
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText
import ixlavik.ui.TextInputDialog
import ixlavik.ui.tagsOf
import ixlavik.ui.fiteditor.effectcolumn.displayedDroneGroupEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedImplantEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedItemEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedModuleEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedRemoteEffect
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.RadioButtonWithText
import ixlavik.ui.widgets.TextAndTooltip
import ixlavik.ui.widgets.selectedBackground
import ixlavik.ui.widgets.suggestionKeys
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue
import ixlavik.utils.groupUndoRedoActions
import ixlavik.utils.onEmptyQueryReturn

/**
 * Null means no tournament: suggestions aren't filtered for legality, and carousels and the
 * environment section get null rules.
 */
internal val localTournamentRules = staticCompositionLocalOf<TournamentRules?> { null }
/**
 * Without a window manager, the Ship Info and item Info actions are left out.
 */
private val localWindowManager = staticCompositionLocalOf<IxlavikWindowManager?> { null }
/**
 * Without a fit opener, rows whose item is another fit offer no action to open it.
 */
private val localFitOpener = staticCompositionLocalOf<FitOpener?> { null }

/**
 * The default ignores the dialog, so calls made outside a FitEditor show nothing; FitEditor
 * provides one that stores the dialog for drawing.
 */
internal val localShowDialog = staticCompositionLocalOf<(@Composable (close: () -> Unit) -> Unit) -> Unit> { {} }

/**
 * The editor of [fit]: its items by section, in a table. [tournamentRules] limit the variations offered; item info
 * and "Open in Window" are offered with a [windowManager] and a [fitOpener].
 */
@Composable
fun FitEditor(
    fit: Fit,
    modifier: Modifier = Modifier,
    tournamentRules: TournamentRules? = null,
    windowManager: IxlavikWindowManager? = null,
    fitOpener: FitOpener? = null,
) {
    // The saved state creates the queue once and hands back the same one later, so the undo
    // history survives recomposition and a new editor of the same saved state.
    val undoRedoQueue = remember(fit) { IxlavikContext.fitEditorSavedFitStateFor(fit).undoRedoQueue(fit) }
    // Only one dialog at a time: a second showDialog replaces the first.
    var dialog by remember { mutableStateOf<(@Composable (() -> Unit) -> Unit)?>(null) }
    CompositionLocalProvider(
        localFit provides fit,
        localFitEditorUndoRedoQueue provides undoRedoQueue,
        localTournamentRules provides tournamentRules,
        localWindowManager provides windowManager,
        localFitOpener provides fitOpener,
        localShowDialog provides { dialog = it },
    ) {
        val showPrices = IxlavikContext.settings.prices.showInFitEditor
        // Shortcuts on the column catch keys that the focused row inside it doesn't handle;
        // focusable lets the column take key events itself.
        Column(
            modifier
                .tacticalModeKeyShortcuts(fit, undoRedoQueue)
                .onKeyShortcut(undoShortcut) { undoRedoQueue.undo() }
                .onKeyShortcut(redoShortcuts[0]) { undoRedoQueue.redo() }
                .onKeyShortcut(redoShortcuts[1]) { undoRedoQueue.redo() }
                .focusable()
        ) {
            VerticallyCenteredRow(Modifier.padding(bottom = IxlavikTheme.spacing.small)) {
                ComposableSingletonsFitEditor.actionsMenuButton(fitActions(fit))
                Icon(
                    IxlavikTheme.iconStyle.Keyboard,
                    contentDescription = "Key shortcuts",
                    modifier = Modifier.padding(start = IxlavikTheme.spacing.medium).tooltip(ComposableSingletonsFitEditor.keyShortcutsTooltip),
                )
            }
            // Eight columns: 0 state icon, 1 item icon, 2 name (takes the rest of the width), 3
            // power, 4 CPU, 5 range or extra, 6 effect, 7 price, which is 0 dp wide when prices
            // are hidden.
            SimpleGrid(
                columnSizes = listOf(28.dp, 28.dp, Dp.Unspecified, 64.dp, 64.dp, 136.dp, 160.dp, if (showPrices) 100.dp else 0.dp),
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                defaultRowModifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxxsmall),
            ) {
                headerRow(content = ComposableSingletonsFitEditor.headerRow)
                // i is the next free row index. A section that draws nothing returns 0, so i stays
                // 0 and the next section is passed isFirst = true, which drops its title's top
                // padding.
                var i = 0
                i += TacticalModeSection(i, i == 0, fit)
                i += SubsystemSection(i, i == 0, fit)
                // One section per slot type, in enum order; a ship with no slots of a type gets no
                // section for it.
                for (slotType in ModuleSlotType.entries) i += ModuleRackSection(i, i == 0, fit, slotType)
                i += DroneSection(i, i == 0, fit)
                i += ImplantSection(i, i == 0, fit)
                i += BoosterSection(i, i == 0, fit)
                i += CargoholdSection(i, i == 0, fit)
                i += EnvironmentSection(i, i == 0, fit)
                i += IncomingDamageSection(i, i == 0, fit)
                i += RemoteFitsSection(i, i == 0, fit, "Command Effects", commandList)
                i += RemoteFitsSection(i, i == 0, fit, "Hostile Effects", hostileList)
                i += RemoteFitsSection(i, i == 0, fit, "Friendly Effects", friendlyList)
                i += ModuleEffectSection(i, i == 0, fit)
                // The last section; its row count isn't needed.
                DroneEffectSection(i, i == 0, fit)
            }
        }
        // The dialog gets a close callback that clears the slot, which removes it from
        // composition.
        dialog?.invoke { dialog = null }
    }
}

/**
 * Reads the composition locals now and returns a menu builder whose items run later, when the menu
 * is shown and clicked.
 */
@Composable
private fun fitActions(fit: Fit): ActionsMenuScope.() -> Unit {
    val fits = IxlavikContext.fits
    // The handle supplies the name and tags shown and changed by Rename, Edit Tags, Copy as Text
    // and Delete.
    val handle = fits.handleOf(fit)
    val showDialog = localShowDialog.current
    val windowManager = localWindowManager.current
    val clipboard = LocalClipboard.current
    val standardDialogs = LocalStandardDialogs.current
    val coroutineScope = rememberCoroutineScope()
    return {
        item("Rename", ComposableSingletonsFitEditor.editIcon) {
            showDialog { close -> TextInputDialog("Rename Fit", handle.name, "Rename", close) { fits.setName(handle, it) } }
        }
        // Tags are shown joined by ", " and read back with tagsOf when the dialog is confirmed.
        item("Edit Tags", ComposableSingletonsFitEditor.hashtagIcon) {
            showDialog { close ->
                TextDialog("Tags", handle.tags.joinToString(", "), close) { fits.setTags(handle, tagsOf(it)) }
            }
        }
        // Shown only when the editor was given a window manager.
        windowManager?.let { item("Ship Info", ComposableSingletonsFitEditor.eveItemInfo) { it.showItemInfoWindow(fit.ship) } }
        item("Duplicate", ComposableSingletonsFitEditor.duplicateIcon) { fits.duplicateFit(handle) }
        item("Copy as Text", ComposableSingletonsFitEditor.copyIcon) { clipboard setText fit.toText(handle.name) }
        item("Delete", ComposableSingletonsFitEditor.deleteIcon) {
            standardDialogs.showConfirmDialog(text = "Delete \"${handle.name}\"?", confirmText = "Delete") {
                // deleteFits suspends, so it runs in this composable's scope; the main window then
                // stops showing a fit whose handle is gone.
                coroutineScope.launch { fits.deleteFits(listOf(handle)) }
            }
        }
    }
}

@Composable
private fun TextDialog(title: String, initialText: String, close: () -> Unit, onConfirm: (String) -> Unit) {
    // Selected, so typing replaces it
    var text by remember { mutableStateOf(TextFieldValue(initialText, TextRange(0, initialText.length))) }
    // The field asks for focus once, when the dialog first composes, so typing starts at once.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Both OK and Enter pass the current text on and then close the dialog.
    val confirm = { onConfirm(text.text); close() }
    InnerDialog(title = title, confirmText = "OK", onConfirm = confirm, onDismiss = close) {
        // Enter in the field confirms, like the OK button.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.focusRequester(focusRequester).onKeyShortcut(KeyShortcut(Key.Enter)) { confirm() },
            singleLine = true,
        )
    }
}

/**
 * Prefills the field with the item's current price override, or leaves it empty when it has none.
 */
internal fun showPriceOverrideDialog(showDialog: (@Composable (() -> Unit) -> Unit) -> Unit, itemType: EveItemType) = showDialog { close ->
    val prices = IxlavikContext.settings.prices
    TextDialog("Price of ${itemType.name}", prices.priceOverride(itemType)?.toString() ?: "", close) {
        // An empty or unreadable price removes the override
        prices.setPriceOverride(itemType, it.trim().toDoubleOrNull())
    }
}

internal fun showMutationDialog(
    showDialog: (@Composable (() -> Unit) -> Unit) -> Unit,
    itemType: EveItemType,
    onMutated: (EveItemType) -> Unit,
) = showDialog { close ->
    val base = itemType.mutation?.baseType ?: itemType
    // Remembered per dialog: the mutaplasmids that can mutate the base type, not the mutated one.
    val mutaplasmids = remember { IxlavikContext.eveData.mutaplasmidsMutating(base).toList() }
    // Starts on the item's own mutaplasmid when it is already mutated, otherwise on the first one
    // that applies.
    var mutaplasmid by remember { mutableStateOf(itemType.mutation?.mutaplasmid ?: mutaplasmids.first()) }
    val values = remember(mutaplasmid) {
        // Rebuilt when another mutaplasmid is chosen, starting from the item's present values for
        // that mutaplasmid's attributes, not from the base values.
        mutableStateMapOf(*mutaplasmid.attributeRanges.keys.map { it to itemType.attributeValue(it) }.toTypedArray())
    }
    InnerDialog(
        title = "Mutate ${base.name}",
        confirmText = "Apply",
        onConfirm = {
            when (base) {
                is ModuleType -> onMutated(base.mutatedWith(mutaplasmid, values))
                is DroneType -> onMutated(base.mutatedWith(mutaplasmid, values))
                else -> {}
            }
            close()
        },
        onDismiss = close,
    ) {
        Column {
            mutaplasmids.forEach { RadioButtonWithText(it.name, it == mutaplasmid, { mutaplasmid = it }) }
            for ((attribute, range) in mutaplasmid.attributeRanges) {
                val baseValue = base.attributeValue(attribute)
                // The allowed range is the base value times the range ends, sorted because a
                // negative base reverses them. Base 10 with 0.8..1.2 gives 8..12; base -5 gives -4
                // and -6, sorted to -6..-4.
                val (min, max) = listOf(baseValue * range.start, baseValue * range.endInclusive).sorted()
                // The shown value and the slider are clamped into the range.
                val value = values.getValue(attribute).coerceIn(min, max)
                Text("${attribute.displayName}: ${"%.2f".format(value)}")
                // A fixed size, as the dialog asks its content's intrinsic size, which a slider can't tell
                Slider(value.toFloat(), { values[attribute] = it.toDouble() }, Modifier.size(300.dp, 48.dp), valueRange = min.toFloat()..max.toFloat())
            }
        }
    }
}

/**
 * [content], or [selectorRow] while editing (after Enter, a double click, or a click if [editOnClick]); the
 * [contextActions] are in the right-click menu and work by their shortcuts.
 */
@Composable
fun GridScope.SlotRow(
    modifier: Modifier = Modifier,
    keyShortcuts: Modifier = Modifier,
    illegalFittingError: String? = null,
    contextActions: List<SlotContextAction?> = emptyList(),
    editOnClick: Boolean = false,
    selectorRow: (@Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit)? = null,
    content: @Composable GridScope.GridRowScope.() -> Unit,
) {
    // Null until first edited; the row takes the focus back from the selector
    var editing by remember { mutableStateOf<Boolean?>(null) }
    // Whether the right-click menu is open.
    var menuShown by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Runs on every change of editing, but only false, the end of an edit, moves focus; null skips
    // the first composition.
    LaunchedEffect(editing) { if (editing == false) focusRequester.requestFocus() }
    // While editing, the selector takes the place of the whole row and is given a callback that
    // ends editing.
    if ((editing == true) && (selectorRow != null)) {
        row { selectorRow { editing = false } }
        return
    }
    val actions = contextActions.filterNotNull()
    // Binds every shortcut of every action on the row; a disabled action's shortcut does nothing.
    val rowModifier = actions.fold(modifier.then(keyShortcuts)) { m, action ->
        action.shortcuts.fold(m) { m2, shortcut -> m2.onKeyShortcut(shortcut) { if (action.enabled) action.action() } }
    }
    row(
        modifier = rowModifier
            .onKeyShortcut(KeyShortcut(Key.Enter)) { editing = selectorRow != null }
            .onPointerEvent(PointerEventType.Press) {
                // A press focuses the row first, so its key shortcuts apply afterwards.
                focusRequester.requestFocus()
                // Right click opens the menu. Otherwise a single click edits only when editOnClick
                // is set, and a double click (AWT click count 2) edits anyway; a row without a
                // selector never enters editing.
                if (it.buttons.isSecondaryPressed) menuShown = true
                else if (editOnClick || (it.awtEventOrNull?.clickCount == 2)) editing = selectorRow != null
            }
            .focusRequester(focusRequester)
            .focusable()
            .then(
                if (illegalFittingError == null) Modifier
                else Modifier.background(IxlavikTheme.colors.base().warningContent.copy(alpha = 0.15f)).tooltip(illegalFittingError)
            )
    ) {
        content()
        // The menu is composed in a cell so that it lives inside the row; CursorDropdownMenu opens
        // at the pointer.
        if (menuShown) cell(2) {
            CursorDropdownMenu(expanded = true, onDismissRequest = { menuShown = false }) {
                for (action in actions) {
                    // An action with no display name works only through its shortcuts and isn't
                    // listed; an empty name draws a divider.
                    val name = action.displayName ?: continue
                    if (name.isEmpty()) Divider()
                    else DropdownMenuItem(onClick = { menuShown = false; action.action() }, enabled = action.enabled) {
                        // The icon is optional; the text is padded the same either way.
                        action.icon?.invoke()
                        Text(name, Modifier.padding(start = IxlavikTheme.spacing.small))
                    }
                }
            }
        }
    }
}

/**
 * A text field with [autoSuggest]'s suggestions below it; Up and Down choose one (at first the first), Enter or a click
 * picks it; Escape cancels.
 */
@Composable
fun <T> GridScope.GridRowScope.ItemSelectorRow(
    onItemSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: suspend (String) -> List<T>,
    createText: (T) -> String,
    placeholder: String,
    suggestedItemContent: @Composable RowScope.(T, String) -> Unit = ComposableSingletonsFitEditor.textItemContent,
) {
    var text by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf(emptyList<T>()) }
    // Keyed on the suggestions, so each new list starts with its first entry chosen.
    val selected = remember(suggestions) { mutableStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Restarted on every change of the text, which cancels a lookup still running for older text;
    // at most 100 suggestions are kept.
    LaunchedEffect(text) { suggestions = autoSuggest(text).take(100) }
    // The suggestions are as wide as the field
    cell(1, colSpan = 6) {
        // BoxWithConstraints supplies the field's width as maxWidth for the menu below.
        BoxWithConstraints {
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .suggestionKeys(suggestions.size, selected)
                    .onKeyShortcut(KeyShortcut(Key.Enter)) { suggestions.getOrNull(selected.value)?.let(onItemSelected) }
                    .onKeyShortcut(KeyShortcut(Key.Escape)) { onEditingCancelled() }
                    // A typed character stays here, so "!" (Shift-1) switches no tactical mode
                    .onKeyEvent { Character.isDefined(it.utf16CodePoint) && !Character.isISOControl(it.utf16CodePoint) },
                decorationBox = { innerTextField ->
                    Box {
                        // The placeholder is drawn under the inner field only while nothing has
                        // been typed.
                        if (text.isEmpty()) Text(placeholder, style = IxlavikTheme.textStyles.footnote)
                        innerTextField()
                    }
                },
            )
            // A non-focusable popup leaves the focus in the text field, so typing and the
            // suggestion keys keep working; dismissing it cancels the edit.
            DropdownMenu(
                expanded = suggestions.isNotEmpty(),
                onDismissRequest = onEditingCancelled,
                modifier = Modifier.width(maxWidth),
                properties = PopupProperties(focusable = false),
            ) {
                // The highlight follows selected, which the Up and Down keys change through
                // suggestionKeys.
                suggestions.forEachIndexed { i, item ->
                    DropdownMenuItem(onClick = { onItemSelected(item) }, Modifier.selectedBackground(i == selected.value)) {
                        suggestedItemContent(item, createText(item))
                    }
                }
            }
        }
    }
}

/**
 * Spans all eight columns; every title except the first gets top padding to set it off from the
 * section above.
 */
@Composable
fun GridScope.SectionTitleRow(rowIndex: Int, isFirst: Boolean, title: AnnotatedString) = row(rowIndex) {
    cell(0, colSpan = 8, modifier = Modifier.padding(top = if (isFirst) 0.dp else IxlavikTheme.spacing.large)) {
        Text(title, style = IxlavikTheme.textStyles.mediumHeading)
    }
}

/**
 * Draws nothing for null. The tooltip, if there is one, is capped at the given maximum width.
 */
@Composable
fun TextAndTooltipCell(textAndTooltip: TextAndTooltip?) {
    if (textAndTooltip == null) return
    val tooltip = textAndTooltip.tooltip?.let { content ->
        @Composable { Box(Modifier.widthIn(max = textAndTooltip.maxWidth ?: Dp.Unspecified)) { content() } }
    }
    Text(
        text = textAndTooltip.text,
        modifier = Modifier.tooltip(tooltip),
        color = textAndTooltip.textColour,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Keeps the price column of an empty row filled.
 */
@Composable
fun GridScope.GridRowScope.EmptyPriceCell() = emptyCell(7)

/**
 * The icon box has a fixed size even without an icon, so the text lines up with the names of
 * filled rows.
 */
@Composable
fun GridScope.GridRowScope.EmptyRowContent(icon: (@Composable () -> Unit)? = null, text: String) {
    cell(1) { Box(Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)) { icon?.invoke() } }
    cell(2, colSpan = 5) { SingleLineText(text, style = IxlavikTheme.textStyles.footnote) }
    EmptyPriceCell()
}

/**
 * The ordered variations of an item; the Left and Right keys step through them.
 */
class Carousel<out T>(val items: List<T>)

/**
 * Left is shortcut 0 and goes to index - 1; Right is shortcut 1 and goes to index + 1. With items
 * [A, B, C] and current B, Left picks A and Right picks C. At either end getOrNull gives null and
 * nothing happens; if current isn't in the list, Left does nothing and Right picks the first item.
 */
fun <T> Modifier.carouselShortcuts(carousel: Carousel<T>, current: T, onSelected: (T) -> Unit): Modifier {
    val index = carousel.items.indexOf(current)
    return carouselKeys.foldIndexed(this) { i, modifier, shortcut ->
        modifier.onKeyShortcut(shortcut) { carousel.items.getOrNull(index + 2 * i - 1)?.let(onSelected) }
    }
}

@Composable
fun <T> CarouselSlotContent(carousel: Carousel<T>, item: T, modifier: Modifier, createText: (T) -> String) {
    // The queue's flag tells whether the latest edit came from the carousel; other edits, such as
    // picking from the selector, switch the text without animating.
    val undoRedoQueue = localFitEditorUndoRedoQueue.current
    AnimatedContent(
        targetState = item,
        modifier = modifier,
        transitionSpec = {
            if (!undoRedoQueue.animateCarousel) EnterTransition.None togetherWith ExitTransition.None
            else {
                // Moving to a later item gives 1: the new text slides in from the right and the
                // old one leaves to the left; an earlier item reverses both.
                val direction = if (carousel.items.indexOf(targetState) > carousel.items.indexOf(initialState)) 1 else -1
                slideInHorizontally { it * direction } togetherWith slideOutHorizontally { -it * direction }
            }
        },
    ) {
        // The transition runs when the item changes; each state draws its own text.
        SingleLineText(createText(it))
    }
}

/**
 * Shows nothing when there is no price info.
 */
@Composable
fun Price(priceInfo: ItemsPriceInfo?, alignment: TextAlign, modifier: Modifier) =
    Text(priceInfo?.toDisplayString(withUnits = false) ?: "", modifier, textAlign = alignment, maxLines = 1)

/**
 * Empty when the item prices aren't available, since the lookup then gives null.
 */
@Composable
fun ItemPrice(itemType: EveItemType, alignment: TextAlign, modifier: Modifier, amount: Int = 1) =
    Price(IxlavikContext.eveItemPrices?.priceInfoOf(itemType, amount), alignment, modifier)

/**
 * Environments never show a price; other items show one only while the setting is on.
 */
@Composable
internal fun GridScope.GridRowScope.PriceCell(itemType: EveItemType?, amount: Int = 1) = cell(7) {
    if ((itemType != null) && (itemType !is EnvironmentType) && IxlavikContext.settings.prices.showInFitEditor) {
        // Right-aligned across the whole cell so the prices line up.
        ItemPrice(itemType, alignment = TextAlign.End, modifier = Modifier.fillMaxWidth(), amount = amount)
    }
}

@Composable
fun PirateSetIcon(modifier: Modifier) = Icon(IxlavikTheme.iconStyle.Layers, null, modifier)

@Composable
fun DefaultSuggestedIconContainer(content: @Composable () -> Unit) =
    Box(Modifier.padding(end = IxlavikTheme.spacing.small).size(IxlavikTheme.sizes.eveTypeIconSmall)) { content() }

@Composable
fun DefaultSuggestedEveItemTypeIcon(itemType: EveItemType) = DefaultSuggestedIconContainer { Icons.EveItemType(itemType) }

@Composable
fun RowScope.DefaultSuggestedEveItemTypeContent(itemType: EveItemType, text: String) {
    // Icon, name filling the row, then an optional price of fixed width so suggestions line up.
    DefaultSuggestedEveItemTypeIcon(itemType)
    Text(text, Modifier.weight(1f))
    // Suggestion prices have a setting of their own, separate from the price column.
    if (IxlavikContext.settings.prices.showInFitEditorSuggestedItems) {
        ItemPrice(itemType, TextAlign.End, Modifier.padding(start = IxlavikTheme.spacing.medium).width(IxlavikTheme.sizes.fitEditorSuggestedItemsPriceWidth))
    }
}

/**
 * Builds a slot's context actions in menu order, with null for each action that doesn't apply;
 * SlotRow drops the nulls.
 */
@Composable
internal fun itemActions(
    fit: Fit,
    type: EveItemType?,
    item: EveItem<*>?,
    text: String,
    clear: (() -> Unit)?,
    paste: ((List<ItemLine>) -> Unit)?,
    mutate: ((EveItemType) -> Unit)?,
    amount: Int = 1,
    addToCargo: Boolean = true,
): List<SlotContextAction?> {
    // Read here because LocalClipboard can only be read during composition; the actions use it
    // later.
    val clipboard = LocalClipboard.current
    // Clipboard text that parses to no item lines is turned into null.
    val pasteAction = paste?.let {
        SlotContextAction.pasteFromClipboard(clipboard, { eveData, clipboardText -> eveData.parseItemLines(clipboardText).ifEmpty { null } }, it)
    }
    // An empty slot offers only clear, when given, and paste.
    if (type == null) return listOf(clear?.let { SlotContextAction.clear(it) }, pasteAction)
    val undoRedoQueue = localFitEditorUndoRedoQueue.current
    val showDialog = localShowDialog.current
    // The separator after clear appears only with clear. Add to cargo appears only for item types
    // the cargo data knows, and not in the cargo section, which passes addToCargo = false.
    return listOf(
        clear?.let { SlotContextAction.clear(it) },
        clear?.let { SlotContextAction.Separator },
        clear?.let { SlotContextAction.cutToClipboard(clipboard, it) { text } },
        SlotContextAction.copyToClipboard(clipboard) { text },
        pasteAction,
        SlotContextAction.Separator,
        if (addToCargo && (IxlavikContext.eveData.cargoItemTypeOrNull(type.itemId) != null)) SlotContextAction.addToCargo(undoRedoQueue, fit, type, amount) else null,
        mutate?.let { SlotContextAction.mutateItem(type) { showMutationDialog(showDialog, type, it) } },
        mutate?.let { SlotContextAction.editMutation(type) { showMutationDialog(showDialog, type, it) } },
        mutate?.let { SlotContextAction.revertToBase(type) { type.mutation?.let { mutation -> it(mutation.baseType) } } },
        localWindowManager.current?.let { windowManager -> item?.let { SlotContextAction.showInfo(windowManager, it) } },
        SlotContextAction.editItemPriceOverride(type, enabled = true) { showPriceOverrideDialog(showDialog, it) },
    )
}

@Composable
internal fun GridScope.GridRowScope.ItemCells(
    type: EveItemType?,
    carousel: Carousel<EveItemType>?,
    effect: TextAndTooltip?,
    nameSpan: Int,
    text: (EveItemType?) -> String = { it!!.name },
    amount: Int = 1,
) {
    // Column 1 is the icon, column 2 the name spanning nameSpan columns, column 6 the effect and
    // column 7 the price.
    cell(1) { if (type != null) Icons.EveItemType(type, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)) }
    cell(2, nameSpan) {
        // The animated carousel text needs both a carousel and an item; otherwise plain text is
        // shown.
        if ((carousel != null) && (type != null)) CarouselSlotContent(carousel, type, Modifier, createText = text)
        else SingleLineText(text(type))
    }
    cell(6) { TextAndTooltipCell(effect) }
    PriceCell(type, amount)
}

/**
 * The state icon in column 0; clicking it runs onClick, such as toggling the state.
 */
@Composable
internal fun GridScope.GridRowScope.StateCell(stateIndex: Int, onClick: () -> Unit) = cell(0) {
    Icons.ModuleState(stateIndex, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall).clickable(onClick = onClick))
}

/**
 * Equality of these specs lets slotsEdit tell that an edit changes nothing.
 */
private data class ModuleSpec(val type: ModuleType, val state: Module.State, val charge: ChargeType?)

private val Module.spec get() = ModuleSpec(type, state, loadedCharge?.type)

/**
 * A module can be activated if it has a duration or a rate of fire.
 */
private val ModuleType.canActivate get() = hasAttribute(Attributes.duration) || hasAttribute(Attributes.rateOfFire)

// The state a module is fitted in, also from a fit's text
internal val ModuleType.defaultState get() = if (canActivate) Module.State.ACTIVE else Module.State.ONLINE

/**
 * A new module keeps the old state where it can: one that can't be activated is capped at ONLINE,
 * so an old ACTIVE becomes ONLINE. With no old module it takes defaultState. The charge is kept
 * only if the new module can load it.
 */
private fun ModuleType.replacing(old: ModuleSpec?, charge: ChargeType? = old?.charge) = ModuleSpec(
    type = this,
    state = old?.state?.let { if (canActivate) it else minOf(it, Module.State.ONLINE) } ?: defaultState,
    charge = charge?.takeIf { it in IxlavikContext.eveData.chargesForModule(this) },
)

// Fits the module as the editor does, e.g. when it is picked in the market
fun Fit.fitModuleAction(moduleType: ModuleType, slotIndex: Int) =
    slotsEdit(this, moduleType.slotType, mapOf(slotIndex to moduleType.replacing(null)))

// A module of the same type is kept and adjusted; null empties the slot
private fun slotsEdit(fit: Fit, slotType: ModuleSlotType, after: Map<Int, ModuleSpec?>): FitEditingAction? {
    // The current specs of only the slots this edit touches, to compare with and to restore on
    // undo.
    val before = after.mapValues { fit.modules.inSlot(slotType, it.key)?.spec }
    // Returns null when nothing changes, so no empty step enters the undo history.
    if (before == after) return null
    // A null spec empties the slot; a module of the same type is kept and adjusted; a different
    // type is fitted in its place before its state and charge are set.
    fun FittingEngine.ModificationScope.set(specs: Map<Int, ModuleSpec?>) = specs.forEach { (index, spec) ->
        val module = fit.modules.inSlot(slotType, index)
        if (spec == null) module?.let { remove(it) }
        else (if (module?.type == spec.type) module else fit.fitModule(spec.type, index)).run {
            setState(spec.state)
            // The charge is reloaded only when it differs from the loaded one.
            if (spec.charge == null) removeCharge() else if (loadedCharge?.type != spec.charge) setCharge(spec.charge)
        }
    }
    // Undo applies the saved before-specs with the same set function.
    return editAction({ set(after) }, { set(before) })
}

@Composable
fun GridScope.ModuleRackSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit, slotType: ModuleSlotType): Int {
    val rack = fit.modules.rack(slotType)
    if (rack.isEmpty()) return 0
    val undoRedoQueue = localFitEditorUndoRedoQueue.current
    // animate is true only for carousel steps, which slide the name.
    val edit = { after: Map<Int, ModuleSpec?>, animate: Boolean ->
        slotsEdit(fit, slotType, after)?.let { undoRedoQueue.performAndAppend(it.withCarouselAnimation(animate)) }
        Unit
    }
    // For example, "rig slot" becomes the title "Rig slots".
    val slotName = if (slotType == ModuleSlotType.RIG) "rig slot" else "${slotType.name.lowercase()} slot"
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString(slotName.replaceFirstChar { it.uppercase() } + "s"))
    // Next row, after the title.
    var rowIndex = firstRowIndex + 1
    // Pasting takes only lines without an amount whose module fits this rack, and drops those past
    // the last slot: with 5 slots and the paste at slot 3, at most 2 lines are used.
    rack.forEachIndexed { index, module ->
        val spec = module?.spec
        // Each line goes into the next slot; one undo step
        val paste = { lines: List<ItemLine> ->
            val moduleLines = lines.filter { (it.amount == null) && ((it.type as? ModuleType)?.slotType == slotType) }
            val actions = moduleLines.take(rack.size - index).mapIndexedNotNull { i, line ->
                slotsEdit(fit, slotType, mapOf(index + i to (line.type as ModuleType).replacing(null, line.charge)))
            }
            if (actions.isNotEmpty()) undoRedoQueue.performAndAppend(groupUndoRedoActions(actions))
        }
        // Each slot is one grid row.
        inRow(rowIndex++) {
            val rules = localTournamentRules.current
            // Only a fitted module has a carousel; its variations depend on the rules, the ship
            // and whether the fit is a flagship.
            val carousel = module?.let { rememberModuleCarousel(it.type, fit.ship.type, fit.isFlagship, rules) }
            // A blank query lists the carousel's variations; otherwise the matching module types,
            // kept to legal ones under rules. A pick keeps the old module's state and charge where
            // they still apply.
            val selector: @Composable GridScope.GridRowScope.(() -> Unit) -> Unit = { onEditingCompleted ->
                ItemSelectorRow(
                    onItemSelected = { edit(mapOf(index to it.replacing(spec)), false); onEditingCompleted() },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = { query ->
                        IxlavikContext.autoSuggest.moduleTypes(slotType).onEmptyQueryReturn { carousel?.items.orEmpty() }(query)
                            .filter { (rules == null) || isModuleLegal(rules, it, fit.ship.type, fit.isFlagship) }
                    },
                    createText = { it.name },
                    placeholder = "Module",
                    suggestedItemContent = ComposableSingletonsFitEditor.suggestedEveItemTypeContent,
                )
            }
            // One row whether the slot is empty or not, so that it keeps the focus when its module comes or goes
            val state = module?.state ?: Module.State.OFFLINE
            // An empty slot counts as OFFLINE and as unable to activate.
            val canActivate = module?.type?.canActivate == true
            // Setting the present state adds no step to the undo history.
            val setState = { newState: Module.State ->
                if (newState != state) undoRedoQueue.performAndAppend(ModuleStateChange(fit, slotType, listOf(index), state, newState))
            }
            // A module that can't activate switches between OFFLINE and ONLINE; one that can goes
            // from ACTIVE or above to ONLINE and from anything below ACTIVE to ACTIVE. For
            // example, OFFLINE goes to ACTIVE.
            val togglePrimaryState = {
                setState(
                    when {
                        !canActivate -> if (state == Module.State.OFFLINE) Module.State.ONLINE else Module.State.OFFLINE
                        state >= Module.State.ACTIVE -> Module.State.ONLINE
                        else -> Module.State.ACTIVE
                    }
                )
            }
            // Swaps this slot with its neighbour in one edit. Moving slot 2 up writes slot 1's
            // spec into slot 2 and this spec into slot 1; an empty neighbour leaves this slot
            // empty.
            val move = { by: Int -> edit(mapOf(index to fit.modules.inSlot(slotType, index + by)?.spec, index + by to spec), false) }
            // An empty slot starts editing on a single click; a filled slot needs Enter or a
            // double click.
            SlotRow(
                keyShortcuts = if (module == null) Modifier else Modifier.carouselShortcuts(carousel!!, module.type) { edit(mapOf(index to it.replacing(spec)), true) },
                illegalFittingError = module?.illegalFittingReason,
                contextActions = if (module == null) itemActions(fit, null, null, "", null, paste, null) else itemActions(
                    fit = fit,
                    type = module.type,
                    item = module,
                    text = itemLineText(module.type.name, chargeName = module.loadedCharge?.type?.name),
                    clear = { edit(mapOf(index to null), false) },
                    paste = paste,
                    mutate = { edit(mapOf(index to (it as ModuleType).replacing(spec)), false) },
                ) + listOf(
                    SlotContextAction.moveSlotUp(index > 0) { move(-1) },
                    SlotContextAction.moveSlotDown(index < rack.lastIndex) { move(1) },
                    SlotContextAction.togglePrimaryState(togglePrimaryState),
                    SlotContextAction.toggleOnlineState { setState(if (state == Module.State.OFFLINE) Module.State.ONLINE else Module.State.OFFLINE) },
                    SlotContextAction.toggleOverloadState {
                        // Only a module that can activate can overload; it goes between OVERLOADED
                        // and ACTIVE.
                        if (canActivate) setState(if (state == Module.State.OVERLOADED) Module.State.ACTIVE else Module.State.OVERLOADED)
                    },
                ),
                editOnClick = module == null,
                selectorRow = selector,
            ) {
                // An empty slot shows its slot-type icon and a placeholder instead of the module
                // cells.
                if (module == null) return@SlotRow EmptyRowContent({ Icons.ModuleSlot(slotType) }, "Empty $slotName")
                // The state's ordinal picks the state icon.
                StateCell(state.ordinal, togglePrimaryState)
                ItemCells(module.type, carousel, displayedModuleEffect(fit, module), nameSpan = 1)
                // A need of zero or none is left blank.
                cell(3) { SingleLineText(module.powerNeed?.value?.takeIf { it > 0 }?.asPower(round = true) ?: "") }
                cell(4) { SingleLineText(module.cpuNeed?.value?.takeIf { it > 0 }?.asCpu(round = true) ?: "") }
                cell(5) {
                    // Shows optimal and falloff joined as "a + b", leaving out any that is zero or
                    // absent.
                    val ranges = listOfNotNull(module.optimalRange, module.falloffRange).map { it.value }.filter { it > 0 }
                    SingleLineText(ranges.joinToString(" + ") { it.asDistance() })
                }
            }
        }
        // A charge row follows only modules that take charges, and it uses a row index too.
        if ((module != null) && module.type.chargeGroupIds.isNotEmpty()) inRow(rowIndex++) { ChargeSlotRow(fit, module, edit) }
    }
    // Includes the title row.
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.ChargeSlotRow(fit: Fit, module: Module, edit: (Map<Int, ModuleSpec?>, Boolean) -> Unit) {
    // The loaded charge, or null when the module is empty.
    val charge = module.loadedCharge
    val rules = localTournamentRules.current
    // The charges the module can load, limited by the rules.
    val carousel = rememberChargeCarousel(module.type, rules)
    // A charge change is an edit of the module's slot with only the charge replaced, so it shares
    // slotsEdit's no-change check and undo.
    val setCharge = { chargeType: ChargeType?, animate: Boolean -> edit(mapOf(module.indexInRack to module.spec.copy(charge = chargeType)), animate) }
    // An empty charge row has no context actions and starts editing on a single click.
    SlotRow(
        keyShortcuts = if (charge == null) Modifier else Modifier.carouselShortcuts(carousel, charge.type) { setCharge(it, true) },
        contextActions = if (charge == null) emptyList() else itemActions(fit, charge.type, charge, charge.type.name, { setCharge(null, false) }, null, null),
        editOnClick = charge == null,
        selectorRow = { onEditingCompleted ->
            ItemSelectorRow(
                onItemSelected = { setCharge(it, false); onEditingCompleted() },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = { query ->
                    IxlavikContext.autoSuggest.chargeTypes(module.type).onEmptyQueryReturn { carousel.items }(query)
                        .filter { (rules == null) || isChargeLegal(rules, it, module.type) }
                },
                createText = { it.name },
                placeholder = "Charge",
                suggestedItemContent = ComposableSingletonsFitEditor.suggestedChargeTypeContent,
            )
        },
    ) {
        // The name spans four columns, since a charge has no power, CPU or range; it is prefixed
        // with "· ", and an empty row reads "No charge".
        ItemCells(charge?.type, carousel, charge?.let { displayedItemEffect(fit, it) }, 4, { "· " + (it?.name ?: "No charge") })
    }
}

@Composable
fun GridScope.SubsystemSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // Null when the ship has no subsystems, in which case the section draws nothing.
    val subsystems = fit.subsystemByKind ?: return 0
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString("Subsystems"))
    // One row per subsystem kind, in enum order.
    SubsystemType.Kind.entries.forEachIndexed { index, kind ->
        val subsystem = subsystems[kind]
        inRow(firstRowIndex + 1 + index) {
            val undoRedoQueue = localFitEditorUndoRedoQueue.current
            val carousel = rememberSubsystemCarousel(fit.ship.type, kind)
            // Subsystems change only through the carousel keys; there is no selector, so the row
            // never enters editing.
            SlotRow(
                keyShortcuts = Modifier.carouselShortcuts(carousel, subsystem.type) { type ->
                    val action = editAction({ fit.setSubsystem(type) }, { fit.setSubsystem(subsystem.type) })
                    undoRedoQueue.performAndAppend(action.withCarouselAnimation(true))
                },
                illegalFittingError = subsystem.illegalFittingReason,
                contextActions = itemActions(fit, subsystem.type, subsystem, subsystem.type.name, null, null, null),
            ) {
                ItemCells(subsystem.type, carousel, displayedItemEffect(fit, subsystem), nameSpan = 4)
            }
        }
    }
    return 5
}

/**
 * Text for a row's key: an item's name, a fit's name, "<type> damage" for a damage type, or the
 * key's toString.
 */
private fun Spec.name(): String = when (key) {
    is EveItemType -> key.name
    is Fit -> IxlavikContext.fits.handleOf(key).name
    is DamageType -> "${key.displayName} damage"
    else -> key.toString()
}

/**
 * A row for each of a list's items or effects, and an empty row to add more. [pick] turns a suggestion into items;
 * pasted items are taken if [accepts] their type. Under tournament rules, only [legal] suggestions are offered.
 */
@Suppress("UNCHECKED_CAST")
@Composable
private fun <I, S> GridScope.ListSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    fit: Fit,
    title: String,
    list: ItemList<I>,
    emptyRow: @Composable GridScope.GridRowScope.() -> Unit,
    placeholder: String,
    autoSuggest: suspend (String) -> List<S>,
    createText: (S) -> String = { (it as EveItemType).name },
    suggestedItemContent: @Composable RowScope.(S, String) -> Unit = { item, text -> DefaultSuggestedEveItemTypeContent(item as EveItemType, text) },
    pick: suspend (S) -> List<Spec> = { listOf(Spec(it as Any)) },
    legal: (TournamentRules, S) -> Boolean = { _, _ -> true },
    accepts: (EveItemType) -> Boolean = { false },
    hasAmount: Boolean = false,
    hasState: (Spec) -> Boolean = { true },
    eveItem: (I) -> EveItem<*>? = { it as? EveItem<*> },
    carousel: @Composable (EveItemType) -> Carousel<EveItemType>? = { null },
    effect: @Composable (I) -> TextAndTooltip? = { null },
    extraCell: @Composable GridScope.GridRowScope.(I, Spec, (Spec) -> Unit) -> Unit = { _, _, _ -> },
): Int {
    // The live items, one row each.
    val items = list.items(fit)
    val rules = localTournamentRules.current
    val undoRedoQueue = localFitEditorUndoRedoQueue.current
    val coroutineScope = rememberCoroutineScope()
    // Replaces the item at index with a list of specs: an empty list removes it, several insert in
    // its place. With [A, B, C], index 1 and [X, Y] the result is [A, X, Y, C]; index 3, the empty
    // row, appends to get [A, B, C, X, Y].
    val edit = { index: Int, with: List<Spec>, animate: Boolean ->
        list.edit(fit, list.specs(fit).replace(index, with))?.let { undoRedoQueue.performAndAppend(it.withCarouselAnimation(animate)) }
        Unit
    }
    // Pasted lines the section accepts replace the row's item, or are appended at the empty row.
    // Each takes the line's amount, else the old row's amount, else 1.
    val paste = { index: Int, lines: List<ItemLine>, old: Spec? ->
        val specs = lines.filter { accepts(it.type) }.map { Spec(it.type, it.amount ?: old?.amount ?: 1) }
        if (specs.isNotEmpty()) edit(index, specs, false)
    }
    // The selector of row [index], or of the empty row; a pick from it replaces the row's item
    fun selector(index: Int, old: Spec?, carouselItems: List<EveItemType>): @Composable GridScope.GridRowScope.(() -> Unit) -> Unit =
        { onEditingCompleted ->
            ItemSelectorRow(
                onItemSelected = { item ->
                    coroutineScope.launch { edit(index, pick(item).map { it.copy(amount = old?.amount?.takeIf { it > 0 } ?: it.amount) }, false) }
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = { query ->
                    if (query.isBlank()) carouselItems as List<S> else autoSuggest(query).filter { (rules == null) || legal(rules, it) }
                },
                createText = createText,
                placeholder = placeholder,
                suggestedItemContent = suggestedItemContent,
            )
        }
    // The title is drawn even when the list is empty.
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString(title))
    // The empty row is one more of the same rows, so that a row keeps the focus when its item comes or goes
    (items + null).forEachIndexed { index, item ->
        val spec = item?.let(list.spec) ?: Spec(Unit)
        // The empty row's key is Unit, so it has no type.
        val type = spec.key as? EveItemType
        // Amounts show only in sections that have them and only when positive, so pure damage,
        // stored with 0, shows none.
        val amount = spec.amount.takeIf { hasAmount && (it > 0) }
        val setSpec = { newSpec: Spec -> edit(index, listOf(newSpec), false) }
        // Never goes below 1: an amount of 1 minus one stays 1.
        val setAmount = { delta: Int -> setSpec(spec.copy(amount = (spec.amount + delta).coerceAtLeast(1))) }
        // Flips the on flag and rebuilds the list.
        val toggle = { setSpec(spec.copy(on = !spec.on)) }
        // Rows follow the title in list order; the empty row comes last.
        inRow(firstRowIndex + 1 + index) {
            // A carousel step replaces the key and drops extra, so side effects chosen for one
            // booster aren't carried to another.
            val itemCarousel = type?.let { carousel(it) }
            // Rows whose key is a fit can open that fit in its own window.
            val source = spec.key as? Fit
            // The selector's pick runs in a coroutine because pick may suspend, as for a fit's
            // engine fit. The new specs take the old row's amount when it is positive, and a blank
            // query lists the carousel's variations.
            SlotRow(
                keyShortcuts = if (itemCarousel == null) Modifier
                    else Modifier.carouselShortcuts(itemCarousel, type) { edit(index, listOf(spec.copy(key = it, extra = null)), true) },
                contextActions = if (item == null) itemActions(fit, null, null, "", null, { paste(index, it, null) }, null) else itemActions(
                    fit = fit,
                    type = type,
                    item = eveItem(item),
                    text = itemLineText(spec.name(), amount),
                    clear = { edit(index, emptyList(), false) },
                    paste = { paste(index, it, spec) },
                    mutate = if (type is DroneType) { newType -> setSpec(spec.copy(key = newType)) } else null,
                    amount = amount ?: 1,
                    addToCargo = list !== cargoList,
                ) + listOf(
                    if (hasState(spec)) SlotContextAction.toggleEnabledState(toggle) else null,
                    amount?.let { SlotContextAction.addOneItem(addAmount = setAmount) },
                    amount?.let { SlotContextAction.removeOneItem(addAmount = setAmount, enabled = it > 1, showInContextMenu = true) },
                    source?.let { localFitOpener.current?.let { fitOpener -> SlotContextAction.openFit(fitOpener, it) } },
                ),
                editOnClick = item == null,
                selectorRow = selector(index, item?.let { spec }, itemCarousel?.items.orEmpty()),
            ) {
                // The empty row draws its own placeholder.
                if (item == null) return@SlotRow emptyRow()
                // The on flag is drawn with the ACTIVE or OFFLINE state icon.
                if (hasState(spec)) StateCell(if (spec.on) Module.State.ACTIVE.ordinal else Module.State.OFFLINE.ordinal, toggle)
                ItemCells(type, itemCarousel, effect(item), nameSpan = 3, text = { itemLineText(it?.name ?: spec.name(), amount) }, amount = amount ?: 1)
                // Optional per-section cells, such as boosters' side effects.
                extraCell(item, spec, setSpec)
            }
        }
    }
    // The title, one row per item, and the empty row.
    return items.size + 2
}

/**
 * A remote fit's spec is its source fit with its enabled flag; adding it back uses add and then
 * sets the flag.
 */
private fun <E : RemoteEffect> fitEffectList(items: (Fit) -> List<E>, source: (E) -> Fit, add: FittingEngine.ModificationScope.(Fit, Fit) -> RemoteEffect) =
    ItemList(items, { Spec(source(it), on = it.enabled) }, { remove(it) }, { fit, spec -> add(fit, spec.key as Fit).setEnabled(spec.on) })

/**
 * A drone group's amount is its size and its on flag is whether it is active.
 */
private val droneList = ItemList(
    { it.drones.all },
    { Spec(it.type, it.size, it.active) },
    { remove(it) },
    { fit, spec -> fit.addDroneGroup(spec.key as DroneType, spec.amount).setActive(spec.on) },
)
/**
 * Sorted by slot, so the rows and the spec comparison follow slot order.
 */
private val implantList = ItemList(
    { fit -> fit.implants.sortedBy { it.type.slot } },
    { Spec(it.type, on = it.enabled) },
    { remove(it) },
    { fit, spec -> fit.fitImplant(spec.key as ImplantType).setEnabled(spec.on) },
)
/**
 * extra holds the active side effects; adding the booster back turns each of them on again.
 */
private val boosterList = ItemList(
    { fit -> fit.boosters.sortedBy { it.type.slot } },
    { Spec(it.type, on = it.enabled, extra = it.activeSideEffects) },
    { remove(it) },
    { fit, spec ->
        fit.fitBooster(spec.key as BoosterType).run {
            // The flag is set before the side effects are turned on.
            setEnabled(spec.on)
            (spec.extra as Set<*>?)?.forEach { setSideEffectActive(it as BoosterType.SideEffect, true) }
        }
    },
)
private val environmentList = ItemList(
    { it.environments },
    { Spec(it.type, on = it.enabled) },
    { remove(it) },
    { fit, spec -> fit.addEnvironment(spec.key as EnvironmentType).setEnabled(spec.on) },
)
/**
 * Pure damage stores amount 0 and its damage in extra; ammo, drones and fits store their count in
 * amount.
 */
private val damageList = ItemList(
    { it.incomingDamage.effects },
    {
        // Maps each kind of damage effect to a spec that add below rebuilds.
        when (it) {
            is DamageEffect.Pure -> Spec(it.damageType, 0, it.enabled, it.damage)
            is DamageEffect.Ammo -> Spec(it.chargeType, it.amount, it.enabled)
            is DamageEffect.Drone -> Spec(it.droneType, it.amount, it.enabled)
            is DamageEffect.FromFit -> Spec(it.source, it.amount, it.enabled)
        }
    },
    { remove(it) },
    { fit, spec ->
        when (val key = spec.key) {
            is DamageType -> fit.addDamageEffect(key, spec.extra as Double)
            is ChargeType -> fit.addDamageEffect(spec.amount, key)
            is DroneType -> fit.addDamageEffect(spec.amount, key)
            else -> fit.addDamageEffect(spec.amount, key as Fit, Int.MAX_VALUE)
        }.setEnabled(spec.on)
    },
)
/**
 * The three remote-fit lists differ only in which effects they read and add.
 */
private val commandList = fitEffectList({ it.commandEffects }, { it.source }) { fit, source -> fit.addCommandEffect(source) }
private val hostileList = fitEffectList({ it.hostileEffects }, { it.source }) { fit, source -> fit.addHostileEffect(source) }
private val friendlyList = fitEffectList({ it.friendlyEffects }, { it.source }) { fit, source -> fit.addFriendlyEffect(source) }
/**
 * addModuleEffect can return null, in which case no enabled flag is set.
 */
private val moduleEffectList = ItemList(
    { it.moduleEffects },
    { Spec(it.module.type, on = it.module.enabled) },
    { remove(it) },
    { fit, spec -> fit.addModuleEffect(spec.key as ModuleType)?.module?.setEnabled(spec.on) },
)
/**
 * A remote drone group's amount is its size and its on flag is whether it is active.
 */
private val droneEffectList = ItemList(
    { it.droneEffects },
    { Spec(it.droneGroup.type, it.droneGroup.size, it.droneGroup.active) },
    { remove(it) },
    { fit, spec -> fit.addDroneEffect(spec.key as DroneType, spec.amount).droneGroup.setActive(spec.on) },
)

/**
 * A picked drone type gets as many as free active slots and free bandwidth allow, at least one.
 * With 5 active slots of which 2 are used, 75 bandwidth of which 25 is used, and a drone of 10:
 * min(3, 5) = 3.
 */
@Composable
fun GridScope.DroneSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit) = ListSection(
    firstRowIndex, isFirst, fit, "Drones", droneList, emptyDroneSlotRow, "Drone",
    autoSuggest = { IxlavikContext.autoSuggest.droneTypes(it) },
    pick = { type ->
        // As many as the fit can launch, but at least one
        val drones = fit.drones
        val count = minOf(drones.activeCount.total - drones.activeCount.used, ((drones.bandwidth.total - drones.bandwidth.used) / type.bandwidthUsed).toInt())
        listOf(Spec(type, count.coerceAtLeast(1)))
    },
    legal = ::isDroneLegal,
    accepts = { it is DroneType },
    hasAmount = true,
    carousel = { Carousel(rememberCarouselDroneTypes(it as DroneType, fit, localTournamentRules.current)) },
    effect = { displayedDroneGroupEffect(fit, it) },
)

/**
 * Picking a pirate set fills several rows at once, one per implant of the set. Under rules a set
 * is offered only if every one of its implants is legal.
 */
@Composable
fun GridScope.ImplantSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit) = ListSection(
    firstRowIndex, isFirst, fit, "Implants", implantList, ComposableSingletonsImplants.emptySlotRow, "Implant or pirate set",
    autoSuggest = { IxlavikContext.autoSuggest.implantTypes(it) },
    createText = { if (it is PirateImplantSet) it.displayName else (it as EveItemType).name },
    suggestedItemContent = ComposableSingletonsImplants.suggestedItemRow,
    pick = { if (it is PirateImplantSet) it.implantTypes.map(::Spec) else listOf(Spec(it)) },
    legal = { rules, it -> ((it as? PirateImplantSet)?.implantTypes ?: listOf(it as ImplantType)).all { type -> isImplantLegal(rules, type) } },
    accepts = { it is ImplantType },
    carousel = { rememberImplantCarousel(it as ImplantType, localTournamentRules.current) },
    effect = { displayedImplantEffect(fit, it) },
)

/**
 * Boosters also get a side-effects cell in column 5.
 */
@Composable
fun GridScope.BoosterSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit) = ListSection(
    firstRowIndex, isFirst, fit, "Boosters", boosterList, emptyBoosterSlotRow, "Booster",
    autoSuggest = { IxlavikContext.autoSuggest.boosterTypes(it) },
    suggestedItemContent = suggestedBoosterRow,
    legal = ::isBoosterLegal,
    accepts = { it is BoosterType },
    carousel = { rememberBoosterCarousel(it as BoosterType, localTournamentRules.current) },
    effect = { displayedItemEffect(fit, it) },
    extraCell = { booster, spec, setSpec -> BoosterSideEffectsCell(booster, spec, setSpec) },
)

@Composable
private fun GridScope.GridRowScope.BoosterSideEffectsCell(booster: Booster, spec: Spec, setSpec: (Spec) -> Unit) {
    val sideEffects = booster.type.sideEffects
    if (sideEffects.isEmpty()) return
    val active = booster.activeSideEffects
    val setActive = { newActive: Set<BoosterType.SideEffect> -> setSpec(spec.copy(extra = newActive)) }
    var expanded by remember { mutableStateOf(false) }
    cell(5) {
        // Shows the count, such as "Side effects 2/4"; clicking it opens the menu.
        SingleLineText("Side effects ${active.size}/${sideEffects.size}", modifier = Modifier.clickable { expanded = true })
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            MenuItem("Enable All", { setActive(sideEffects.toSet()) }, enableAllIcon)
            MenuItem("Disable All", { setActive(emptySet()) }, disableAllIcon)
            for (sideEffect in sideEffects) {
                // Clicking a side effect toggles it; the active ones carry a check icon.
                val isActive = sideEffect in active
                MenuItem(
                    text = sideEffect.penalizedAttribute.displayName,
                    onClick = { setActive(if (isActive) active - sideEffect else active + sideEffect) },
                    icon = if (isActive) checkIcon else null,
                )
            }
        }
    }
}

/**
 * Cargo rows have amounts but no on/off state, and offer no add-to-cargo action of their own.
 */
@Composable
fun GridScope.CargoholdSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit) = ListSection(
    firstRowIndex, isFirst, fit, "Cargohold", cargoList, emptyCargoSlotRow, "Item",
    autoSuggest = { IxlavikContext.autoSuggest.cargoItemTypes(it) },
    accepts = { IxlavikContext.eveData.cargoItemTypeOrNull(it.itemId) != null },
    hasAmount = true,
    hasState = { false },
)

@Composable
fun GridScope.EnvironmentSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // Without environments under the rules, only the fit's own are shown, to be seen and removed; the section stays while
    // the editor is open, so that the removal can be undone
    val shown = remember(fit) { mutableStateOf(false) }.apply { if (fit.environments.isNotEmpty()) value = true }
    // Not drawn when the rules allow no environments and the fit has never shown one while this
    // editor was open.
    if (!hasEnvironments(localTournamentRules.current) && !shown.value) return 0
    // Under rules, suggestions are offered only when the rules allow environments.
    return ListSection(
        firstRowIndex, isFirst, fit, "Environments", environmentList, emptyEnvironmentSlotRow, "Environment",
        autoSuggest = { IxlavikContext.autoSuggest.environmentTypes(it) },
        legal = { rules, _ -> hasEnvironments(rules) },
        suggestedItemContent = suggestedEnvironmentRow,
            carousel = { rememberEnvironmentCarousel(it as EnvironmentType, localTournamentRules.current) },
        effect = { displayedItemEffect(fit, it) },
    )
}

@Composable
fun GridScope.IncomingDamageSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // The edited fit is left out of the suggestions, so it can't be a source of its own incoming
    // damage.
    val ownHandle = IxlavikContext.fits.handleOf(fit)
    return ListSection(
        firstRowIndex, isFirst, fit, "Incoming Damage", damageList, ComposableSingletonsIncomingDamage.emptySlotRow, "Ammo, drone or fit",
        // Another fit's firepower, too
        autoSuggest = { query ->
            IxlavikContext.autoSuggest.cargoItemTypes(query).filter { (it is ChargeType) || (it is DroneType) } +
                IxlavikContext.fitsAutoSuggest(query).filter { it != ownHandle }
        },
        createText = { if (it is FitHandle) it.name else (it as EveItemType).name },
        suggestedItemContent = { item, text ->
            if (item is EveItemType) DefaultSuggestedEveItemTypeContent(item, text) else defaultTextItemContent(text)
        },
        pick = { listOf(Spec(if (it is FitHandle) IxlavikContext.fits.engineFitOf(it) else it)) },
        accepts = { (it is ChargeType) || (it is DroneType) },
        hasAmount = true,
        // The on/off of other damage isn't stored
        hasState = { it.key is Fit },
    )
}

@Composable
private fun GridScope.RemoteFitsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit, title: String, list: ItemList<*>): Int {
    // The edited fit is left out of the suggestions, so it isn't offered as a source of its own
    // effects.
    val ownHandle = IxlavikContext.fits.handleOf(fit)
    @Suppress("UNCHECKED_CAST")
    return ListSection(
        firstRowIndex, isFirst, fit, title, list as ItemList<RemoteEffect>, { EmptyRowContent(text = "Empty fit slot") }, "Fit",
        autoSuggest = { query -> IxlavikContext.fitsAutoSuggest(query).filter { it != ownHandle } },
        createText = { it.name },
        suggestedItemContent = ComposableSingletonsFitEditor.textItemContent,
        pick = { listOf(Spec(IxlavikContext.fits.engineFitOf(it))) },
    )
}

@Composable
fun GridScope.ModuleEffectSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit) = ListSection(
    firstRowIndex, isFirst, fit, "Remote Modules", moduleEffectList, { EmptyRowContent(text = "Empty remote module slot") }, "Module",
    autoSuggest = { query -> ModuleSlotType.entries.flatMap { IxlavikContext.autoSuggest.moduleTypes(it)(query) } },
    accepts = { it is ModuleType },
    eveItem = { it.module },
    effect = { displayedRemoteEffect(fit, it) },
)

@Composable
fun GridScope.DroneEffectSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit) = ListSection(
    firstRowIndex, isFirst, fit, "Remote Drones", droneEffectList, { EmptyRowContent(text = "Empty remote drone slot") }, "Drone",
    autoSuggest = { IxlavikContext.autoSuggest.droneTypes(it) },
    accepts = { it is DroneType },
    hasAmount = true,
    eveItem = { it.droneGroup },
    effect = { displayedRemoteEffect(fit, it) },
)

/**
 * Shared by every action in one queue; animateCarousel tells CarouselSlotContent whether the
 * latest edit should slide.
 */
class FitEditorUndoRedoContext internal constructor(val fit: Fit) {
    internal var animateCarousel = false
}

/**
 * An action's perform and revert run its edit blocks inside IxlavikContext.fits.modify for the
 * context's fit.
 */
interface FitEditingAction : UndoRedoAction<FitEditorUndoRedoContext> {
    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.performEdit()

    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.revertEdit()

    context(FitEditorUndoRedoContext)
    /**
     * Runs the edit for the context's fit.
     */
    override suspend fun perform() = IxlavikContext.fits.modify(fit) { performEdit() }

    context(FitEditorUndoRedoContext)
    override suspend fun revert() = IxlavikContext.fits.modify(fit) { revertEdit() }
}

/**
 * Wraps a pair of edit blocks, the change and its inverse, as an action.
 */
fun editAction(
    perform: FittingEngine.ModificationScope.() -> Unit,
    revert: FittingEngine.ModificationScope.() -> Unit,
): FitEditingAction = object : FitEditingAction {
    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = perform()

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() = revert()
}

/**
 * With false the same action is returned. With true every perform and revert, including a later
 * undo or redo, sets animateCarousel before running the edit.
 */
fun FitEditingAction.withCarouselAnimation(trigger: Boolean): FitEditingAction = if (!trigger) this else object : FitEditingAction by this {
    context(FitEditorUndoRedoContext)
    override suspend fun perform() {
        animateCarousel = true
        this@withCarouselAnimation.perform()
    }

    context(FitEditorUndoRedoContext)
    override suspend fun revert() {
        animateCarousel = true
        this@withCarouselAnimation.revert()
    }
}

// Runs the edits for callers that can't suspend
private val undoRedoScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * Runs each operation through run, so the steps happen one at a time and each starts with
 * animateCarousel cleared.
 */
class FitEditorUndoRedoQueue internal constructor(fit: Fit) {
    private val context = FitEditorUndoRedoContext(fit)
    // The queue hands this context to every action it runs.
    private val queue = UndoRedoQueue { context }
    // Operations wait for each other here; kotlinx Mutex lets waiters in the order they arrived.
    private val mutex = Mutex()

    // Read by CarouselSlotContent while composing the transition.
    internal val animateCarousel get() = context.animateCarousel

    // Clears animateCarousel before every operation, so only an action wrapped with
    // withCarouselAnimation turns it on.
    private fun run(block: suspend UndoRedoQueue<FitEditorUndoRedoContext>.() -> Unit) {
        // Undispatched, so an edit that doesn't have to wait is done before this returns
        undoRedoScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // A second call while one runs waits here.
            mutex.withLock {
                context.animateCarousel = false
                queue.block()
            }
        }
    }

    fun performAndAppend(action: UndoRedoAction<FitEditorUndoRedoContext>) = run { performAndAppend(action) }

    fun undo() = run { undo() }

    fun redo() = run { redo() }

    // Drops the history; used when the fit has been edited elsewhere.
    internal fun clear() = run { clear() }
}

/**
 * Keeps a fit's undo queue for the editor.
 */
class FitEditorFitSavedState {
    private var undoRedoQueue: FitEditorUndoRedoQueue? = null

    /**
     * The queue is created on the first call; the fit passed later is ignored.
     */
    internal fun undoRedoQueue(fit: Fit) = undoRedoQueue ?: FitEditorUndoRedoQueue(fit).also { undoRedoQueue = it }

    /**
     * After an edit made elsewhere, the undo history is cleared, so there is nothing to undo or
     * redo.
     */
    fun onFitEditedExternally() {
        undoRedoQueue?.clear()
    }
}

/**
 * Wraps a callback that sets a tactical mode; the flag says whether the carousel should animate.
 */
class TacticalModeActions(private val setTacticalMode: (TacticalModeType, Boolean) -> Unit) {
    fun setTacticalMode(tacticalMode: TacticalModeType, triggerCarouselAnimation: Boolean = false) =
        setTacticalMode.invoke(tacticalMode, triggerCarouselAnimation)
}

/**
 * Reading it outside a FitEditor throws.
 */
val localFit = staticCompositionLocalOf<Fit> { error("No fit") }

/**
 * Reading it outside a FitEditor throws.
 */
val localFitEditorUndoRedoQueue = staticCompositionLocalOf<FitEditorUndoRedoQueue> { error("No undo/redo queue") }

/**
 * The module's charges grouped by group id, each group sorted by name; the groups keep the order
 * in which their first charge appears, as groupBy keeps insertion order.
 */
fun chargeGrouping(moduleType: ModuleType): Iterable<Iterable<ChargeType>> =
    IxlavikContext.eveData.chargesForModule(moduleType).groupBy { it.groupId }.values.map { group -> group.sortedBy { it.name } }

fun isModuleLegal(rules: TournamentRules, moduleType: ModuleType, shipType: ShipType, isFlagship: Boolean) =
    rules.isModuleLegal(moduleType, shipType, isFlagship)

fun isChargeLegal(rules: TournamentRules, chargeType: ChargeType, moduleType: ModuleType) = rules.isChargeLegal(chargeType, moduleType)

/**
 * With no rules every drone is legal.
 */
fun isDroneLegal(rules: TournamentRules?, droneType: DroneType) = rules?.isDroneLegal(droneType) ?: true

fun isImplantLegal(rules: TournamentRules, implantType: ImplantType) = rules.isImplantLegal(implantType)

fun isBoosterLegal(rules: TournamentRules, boosterType: BoosterType) = rules.isBoosterLegal(boosterType)

/**
 * With no rules environments are allowed.
 */
fun hasEnvironments(rules: TournamentRules?) = rules?.hasEnvironments ?: true

fun slotName(implantType: ImplantType) = "Slot ${implantType.slot}"

fun slotName(boosterType: BoosterType) = "Slot ${boosterType.slot}"

/**
 * Always mutates the base type, so mutating again replaces an earlier mutation instead of stacking
 * on it; slot type and charge data are copied from this type.
 */
fun ModuleType.mutatedWith(mutaplasmid: Mutaplasmid, values: Map<Attribute<*>, Double>): ModuleType {
    val base = mutation?.baseType as ModuleType? ?: this
    return ModuleType(base.properties.mutated(Mutation(mutaplasmid, base), values), slotType, chargeGroupIds, chargeSize)
}

fun DroneType.mutatedWith(mutaplasmid: Mutaplasmid, values: Map<Attribute<*>, Double>): DroneType {
    // Mutates from the base type, like the module version.
    val base = mutation?.baseType as DroneType? ?: this
    return DroneType(base.properties.mutated(Mutation(mutaplasmid, base), values))
}

/**
 * One row's content. key is an item type, a fit, a damage type, or Unit for the empty row; extra
 * holds a booster's active side effects or a pure damage value.
 */
internal data class Spec(val key: Any, val amount: Int = 1, val on: Boolean = true, val extra: Any? = null)

/**
 * Replaces one element with a list: [A, B, C].replace(1, [X]) is [A, X, C], and an index past the
 * end appends.
 */
internal fun <T> List<T>.replace(index: Int, with: List<T>) = take(index) + with + drop(index + 1)

// An edit rebuilds the whole list, so undo and redo restore its order exactly
internal class ItemList<I>(
    val items: (Fit) -> List<I>,
    val spec: (I) -> Spec,
    val remove: FittingEngine.ModificationScope.(I) -> Unit,
    val add: FittingEngine.ModificationScope.(Fit, Spec) -> Unit,
) {
    /**
     * The current items as specs, in list order.
     */
    fun specs(fit: Fit) = items(fit).map(spec)

    /**
     * Returns null when the list wouldn't change. Otherwise it builds an action that removes every
     * item and adds the target specs back in order.
     */
    fun edit(fit: Fit, after: List<Spec>): FitEditingAction? {
        val before = specs(fit)
        if (before == after) return null
        fun FittingEngine.ModificationScope.set(specs: List<Spec>) {
            // Removes from a snapshot of the items, not from the list being read.
            items(fit).toList().forEach { remove(it) }
            specs.forEach { add(fit, it) }
        }
        // Undo rebuilds the list from the specs taken before the edit.
        return editAction({ set(after) }, { set(before) })
    }
}

/**
 * A cargo spec is the item type and its amount; cargo has no on/off state.
 */
internal val cargoList = ItemList(
    items = { it.cargohold.contents },
    spec = { Spec(it.type, it.amount) },
    remove = { remove(it) },
    add = { fit, spec -> fit.addCargoItem(spec.key as EveItemType, spec.amount) },
)

/**
 * Always appends a new row, even when the same type is already in the cargo.
 */
fun Fit.addCargoItemAction(itemType: EveItemType, amount: Int) = cargoList.edit(this, cargoList.specs(this) + Spec(itemType, amount))

/**
 * An amount of 0 or less removes the row: specs [A×3, B×2] with slot 1 and amount 0 give [A×3].
 */
fun Fit.setCargoAmountAction(slotIndex: Int, amount: Int) = cargoList.specs(this).let { specs ->
    cargoList.edit(this, specs.replace(slotIndex, listOfNotNull(specs[slotIndex].copy(amount = amount).takeIf { amount > 0 })))
}

/**
 * The shortcuts the fit editor's rows bind, listed again in the shortcuts tooltip.
 */
object FitEditorKeyShortcuts {
    /**
     * Delete and Backspace both clear a slot.
     */
    val clearSlot = listOf(KeyShortcut(Key.Delete), KeyShortcut(Key.Backspace))
    /**
     * With and without Shift, so the "+" on the Equals key works.
     */
    val addOneItem = listOf(KeyShortcut(Key.Equals), KeyShortcut(Key.Equals, shift = true), KeyShortcut(Key.NumPadAdd))
    val removeOneItem = listOf(KeyShortcut(Key.Minus), KeyShortcut(Key.NumPadSubtract))
    // No slot has both toggles, so they share the key
    val toggleItemEnabled = listOf(KeyShortcut(Key.Spacebar))
    val toggleItemPrimaryState = listOf(KeyShortcut(Key.Spacebar))
    /**
     * O toggles online; with Ctrl, O opens a remote effect's source fit.
     */
    val toggleItemOnline = KeyShortcut(Key.O)
    val toggleItemOverheated = KeyShortcut(Key.H)
    val moveSlotUpKey = KeyShortcut(Key.DirectionUp, ctrl = true)
    val moveSlotDownKey = KeyShortcut(Key.DirectionDown, ctrl = true)
    val cutItemToClipboard = KeyShortcut(Key.X, ctrl = true)
    val copyItemToClipboard = KeyShortcut(Key.C, ctrl = true)
    val pasteItemFromClipboard = KeyShortcut(Key.V, ctrl = true)
    val addToCargohold = KeyShortcut(Key.C, alt = true)
    /**
     * Ctrl+M mutates; adding Shift reverts to the base type.
     */
    val mutate = KeyShortcut(Key.M, ctrl = true)
    val revertToBase = KeyShortcut(Key.M, ctrl = true, shift = true)
    val itemInfo = KeyShortcut(Key.I, ctrl = true)
    val openRemoteEffectSource = KeyShortcut(Key.O, ctrl = true)
    /**
     * Shift plus a digit sets a mode, which is why the selector's text field keeps typed
     * characters.
     */
    val setDefenseMode = KeyShortcut(Key.One, shift = true)
    val setSharpshooterMode = KeyShortcut(Key.Two, shift = true)
    val setPropulsionMode = KeyShortcut(Key.Three, shift = true)
}

/**
 * Undo and redo are bound on the editor's column, so they work from any row.
 */
internal val undoShortcut = KeyShortcut(Key.Z, ctrl = true)
/**
 * Both Ctrl+Shift+Z and Ctrl+Y redo.
 */
internal val redoShortcuts = listOf(KeyShortcut(Key.Z, ctrl = true, shift = true), KeyShortcut(Key.Y, ctrl = true))
/**
 * The order matters: carouselShortcuts takes the first as the step back and the second as the step
 * forward.
 */
internal val carouselKeys = listOf(KeyShortcut(Key.DirectionLeft), KeyShortcut(Key.DirectionRight))

@Composable
fun FitEditorKeyShortcutsTooltip() = with(FitEditorKeyShortcuts) {
    ValueWithDescriptionTable(
        listOf(
            carouselKeys to "Variations",
            listOf(KeyShortcut(Key.Enter)) to "Edit",
            clearSlot to "Remove",
            listOf(addOneItem[0], removeOneItem[0]) to "Add / remove one",
            listOf(toggleItemPrimaryState[0], toggleItemOnline, toggleItemOverheated) to "Active / online / overheat",
            listOf(moveSlotUpKey, moveSlotDownKey) to "Move up / down",
            listOf(cutItemToClipboard, copyItemToClipboard, pasteItemFromClipboard) to "Cut / copy / paste",
            listOf(addToCargohold, mutate, revertToBase) to "To cargo / mutate / revert",
            listOf(itemInfo, openRemoteEffectSource) to "Info / open fit",
            listOf(setDefenseMode, setSharpshooterMode, setPropulsionMode) to "Tactical mode",
            listOf(undoShortcut) + redoShortcuts to "Undo / redo",
        ).map { (shortcuts, text) -> ValueWithDescription(shortcuts.joinToString(" / ") { it.displayText }, text) }
    )
}

/**
 * A shortcut and what it does, one line of the table.
 */
class ValueWithDescription(val value: String, val description: String)

@Composable
fun ValueWithDescriptionTable(values: List<ValueWithDescription>) = Row {
    Column(Modifier.padding(end = IxlavikTheme.spacing.medium)) {
        values.forEach { Text(it.value, fontWeight = FontWeight.SemiBold, maxLines = 1) }
    }
    Column {
        values.forEach { Text(it.description, maxLines = 1) }
    }
}

/**
 * The same table from separate arguments.
 */
@Composable
fun ValueWithDescriptionTable(vararg values: ValueWithDescription) = ValueWithDescriptionTable(values.asList())

package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.font.FontWeight

import compose.input.KeyShortcut

import eve.data.Attribute
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.Mutaplasmid
import eve.data.Mutation
import eve.data.ShipType
import eve.data.TacticalModeType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue

/**
 * What undo/redo actions run in: the edited fit, and whether the last one asked the carousels to animate.
 */
class FitEditorUndoRedoContext internal constructor(val fit: Fit) {
    internal var animateCarousel = false
}

/**
 * An edit of a fit; performed and reverted inside [FittingEngine.modify], after which the fit is saved.
 */
interface FitEditingAction : UndoRedoAction<FitEditorUndoRedoContext> {
    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.performEdit()

    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.revertEdit()

    context(FitEditorUndoRedoContext)
    override suspend fun perform() = IxlavikContext.fits.modify(fit) { performEdit() }

    context(FitEditorUndoRedoContext)
    override suspend fun revert() = IxlavikContext.fits.modify(fit) { revertEdit() }
}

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
 * When [trigger] is set, the changed slot's carousel animates when the action is performed or reverted.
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

// Edits of the fits are serialized by the engine; this scope only runs them off the callers, which can't suspend.
private val undoRedoScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * The undo/redo history of one fit. Its functions return at once; the edits run in order.
 */
class FitEditorUndoRedoQueue internal constructor(fit: Fit) {
    private val context = FitEditorUndoRedoContext(fit)
    private val queue = UndoRedoQueue { context }
    private val mutex = Mutex()

    internal val animateCarousel get() = context.animateCarousel

    private fun run(block: suspend UndoRedoQueue<FitEditorUndoRedoContext>.() -> Unit) {
        // Undispatched, so an edit that doesn't have to wait is done before this returns
        undoRedoScope.launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                context.animateCarousel = false
                queue.block()
            }
        }
    }

    fun performAndAppend(action: UndoRedoAction<FitEditorUndoRedoContext>) = run { performAndAppend(action) }

    fun undo() = run { undo() }

    fun redo() = run { redo() }

    internal fun clear() = run { clear() }
}

/**
 * The editor's state of one fit, kept while the fit exists.
 */
class FitEditorFitSavedState {
    private var undoRedoQueue: FitEditorUndoRedoQueue? = null

    internal fun undoRedoQueue(fit: Fit) = undoRedoQueue ?: FitEditorUndoRedoQueue(fit).also { undoRedoQueue = it }

    // Its history no longer applies
    fun onFitEditedExternally() {
        undoRedoQueue?.clear()
    }
}

class TacticalModeActions(private val setTacticalMode: (TacticalModeType, Boolean) -> Unit) {
    fun setTacticalMode(tacticalMode: TacticalModeType, triggerCarouselAnimation: Boolean = false) =
        setTacticalMode.invoke(tacticalMode, triggerCarouselAnimation)
}

val localFit = staticCompositionLocalOf<Fit> { error("No fit") }

val localFitEditorUndoRedoQueue = staticCompositionLocalOf<FitEditorUndoRedoQueue> { error("No undo/redo queue") }

fun chargeGrouping(moduleType: ModuleType): Iterable<Iterable<ChargeType>> =
    IxlavikContext.eveData.chargesForModule(moduleType).groupBy { it.groupId }.values.map { group -> group.sortedBy { it.name } }

fun isModuleLegal(rules: TournamentRules, moduleType: ModuleType, shipType: ShipType, isFlagship: Boolean) =
    rules.isModuleLegal(moduleType, shipType, isFlagship)

fun isChargeLegal(rules: TournamentRules, chargeType: ChargeType, moduleType: ModuleType) = rules.isChargeLegal(chargeType, moduleType)

fun isDroneLegal(rules: TournamentRules?, droneType: DroneType) = rules?.isDroneLegal(droneType) ?: true

fun isImplantLegal(rules: TournamentRules, implantType: ImplantType) = rules.isImplantLegal(implantType)

fun isBoosterLegal(rules: TournamentRules, boosterType: BoosterType) = rules.isBoosterLegal(boosterType)

fun hasEnvironments(rules: TournamentRules?) = rules?.hasEnvironments ?: true

fun slotName(implantType: ImplantType) = "Slot ${implantType.slot}"

fun slotName(boosterType: BoosterType) = "Slot ${boosterType.slot}"

fun ModuleType.mutatedWith(mutaplasmid: Mutaplasmid, values: Map<Attribute<*>, Double>): ModuleType {
    val base = mutation?.baseType as ModuleType? ?: this
    return ModuleType(base.properties.mutated(Mutation(mutaplasmid, base), values), slotType, chargeGroupIds, chargeSize)
}

fun DroneType.mutatedWith(mutaplasmid: Mutaplasmid, values: Map<Attribute<*>, Double>): DroneType {
    val base = mutation?.baseType as DroneType? ?: this
    return DroneType(base.properties.mutated(Mutation(mutaplasmid, base), values))
}

/**
 * An item or effect of a fit as a value: its type (or source fit, or damage type), amount, and whether it's on.
 */
internal data class Spec(val key: Any, val amount: Int = 1, val on: Boolean = true, val extra: Any? = null)

internal fun <T> List<T>.replace(index: Int, with: List<T>) = take(index) + with + drop(index + 1)

/**
 * A list of a fit's items or effects. An edit rebuilds the whole list from its specs, so undo and redo restore the
 * order exactly, whatever became of the item objects.
 */
internal class ItemList<I>(
    val items: (Fit) -> List<I>,
    val spec: (I) -> Spec,
    val remove: FittingEngine.ModificationScope.(I) -> Unit,
    val add: FittingEngine.ModificationScope.(Fit, Spec) -> Unit,
) {
    fun specs(fit: Fit) = items(fit).map(spec)

    fun edit(fit: Fit, after: List<Spec>): FitEditingAction? {
        val before = specs(fit)
        if (before == after) return null
        fun FittingEngine.ModificationScope.set(specs: List<Spec>) {
            items(fit).forEach { remove(it) }
            specs.forEach { add(fit, it) }
        }
        return editAction({ set(after) }, { set(before) })
    }
}

internal val cargoList = ItemList(
    items = { it.cargohold.contents },
    spec = { Spec(it.type, it.amount) },
    remove = { remove(it) },
    add = { fit, spec -> fit.addCargoItem(spec.key as EveItemType, spec.amount) },
)

fun Fit.addCargoItemAction(itemType: EveItemType, amount: Int) = cargoList.edit(this, cargoList.specs(this) + Spec(itemType, amount))

fun Fit.setCargoAmountAction(slotIndex: Int, amount: Int) = cargoList.specs(this).let { specs ->
    cargoList.edit(this, specs.replace(slotIndex, listOfNotNull(specs[slotIndex].copy(amount = amount).takeIf { amount > 0 })))
}

object FitEditorKeyShortcuts {
    val clearSlot = listOf(KeyShortcut(Key.Delete), KeyShortcut(Key.Backspace))
    val addOneItem = listOf(KeyShortcut(Key.Equals), KeyShortcut(Key.Equals, shift = true), KeyShortcut(Key.NumPadAdd))
    val removeOneItem = listOf(KeyShortcut(Key.Minus), KeyShortcut(Key.NumPadSubtract))
    // No slot has both toggles, so they share the key
    val toggleItemEnabled = listOf(KeyShortcut(Key.Spacebar))
    val toggleItemPrimaryState = listOf(KeyShortcut(Key.Spacebar))
    val toggleItemOnline = KeyShortcut(Key.O)
    val toggleItemOverheated = KeyShortcut(Key.H)
    val moveSlotUpKey = KeyShortcut(Key.DirectionUp, ctrl = true)
    val moveSlotDownKey = KeyShortcut(Key.DirectionDown, ctrl = true)
    val cutItemToClipboard = KeyShortcut(Key.X, ctrl = true)
    val copyItemToClipboard = KeyShortcut(Key.C, ctrl = true)
    val pasteItemFromClipboard = KeyShortcut(Key.V, ctrl = true)
    val addToCargohold = KeyShortcut(Key.C, alt = true)
    val mutate = KeyShortcut(Key.M, ctrl = true)
    val revertToBase = KeyShortcut(Key.M, ctrl = true, shift = true)
    val itemInfo = KeyShortcut(Key.I, ctrl = true)
    val openRemoteEffectSource = KeyShortcut(Key.O, ctrl = true)
    val setDefenseMode = KeyShortcut(Key.One, shift = true)
    val setSharpshooterMode = KeyShortcut(Key.Two, shift = true)
    val setPropulsionMode = KeyShortcut(Key.Three, shift = true)
}

// Not slot actions, so not among the shortcuts above
internal val undoShortcut = KeyShortcut(Key.Z, ctrl = true)
internal val redoShortcuts = listOf(KeyShortcut(Key.Z, ctrl = true, shift = true), KeyShortcut(Key.Y, ctrl = true))
internal val carouselKeys = listOf(KeyShortcut(Key.DirectionLeft), KeyShortcut(Key.DirectionRight))

@Composable
fun FitEditorKeyShortcutsTooltip() = with(FitEditorKeyShortcuts) {
    ValueWithDescriptionTable(
        listOf(
            carouselKeys to "Previous / next variation",
            listOf(KeyShortcut(Key.Enter)) to "Edit",
            clearSlot to "Remove",
            listOf(addOneItem[0], removeOneItem[0]) to "Add / remove one",
            listOf(toggleItemPrimaryState[0], toggleItemOnline, toggleItemOverheated) to "Toggle active / online / overheated",
            listOf(moveSlotUpKey, moveSlotDownKey) to "Move up / down",
            listOf(cutItemToClipboard, copyItemToClipboard, pasteItemFromClipboard) to "Cut / copy / paste",
            listOf(addToCargohold, mutate, revertToBase) to "Add to cargo / mutate / revert to base",
            listOf(itemInfo, openRemoteEffectSource) to "Item info / open fit in window",
            listOf(setDefenseMode, setSharpshooterMode, setPropulsionMode) to "Tactical mode",
            listOf(undoShortcut) + redoShortcuts to "Undo / redo",
        ).map { (shortcuts, text) -> ValueWithDescription(shortcuts.joinToString(" / ") { it.displayText }, text) }
    )
}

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

@Composable
fun ValueWithDescriptionTable(vararg values: ValueWithDescription) = ValueWithDescriptionTable(values.asList())

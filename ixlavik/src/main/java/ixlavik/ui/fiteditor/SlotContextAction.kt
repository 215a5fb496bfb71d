/*
 * Models one command that a fit editor slot offers, holding a label, an enabled flag, an optional
 * icon, the key shortcuts that trigger it and the lambda it runs. The companion object supplies
 * factories for the standard commands. Each factory takes the behaviour as a caller-supplied
 * callback and attaches a fixed label, icon and shortcut set from FitEditorKeyShortcuts. The
 * caller decides what happens to the fit, and this code decides how the command is presented and
 * triggered. The toggle factories always pass a null label, so those actions carry only shortcuts
 * and an action. The mutation-related factories return null when the command does not apply to the
 * item type, and some factories read game data or open fits through IxlavikContext when they run.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Transform
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.Clipboard

import compose.input.KeyShortcut
import compose.utils.getText
import compose.utils.setText

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.SubsystemType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.ui.FitOpener

/**
 * shortcuts is a collection so one action can answer to several key combinations. The secondary
 * constructor takes a single nullable shortcut and turns null into an empty list. Because its
 * shortcut parameter has no default, a call that names neither shortcut nor shortcuts resolves to
 * the primary constructor.
 */
class SlotContextAction(
    val displayName: String?,
    val enabled: Boolean = true,
    val icon: (@Composable () -> Unit)? = null,
    val shortcuts: Collection<KeyShortcut> = listOf(),
    val action: () -> Unit,
) {
    // Convenience constructor for an action with at most one shortcut
    constructor(
        displayName: String?,
        enabled: Boolean = true,
        icon: (@Composable () -> Unit)? = null,
        shortcut: KeyShortcut?,
        action: () -> Unit,
    ) : this(displayName, enabled, icon, shortcut?.let { listOf(it) } ?: emptyList(), action)

    /**
     * Every factory here fixes the presentation and delegates the behaviour to the callbacks it is
     * given.
     */
    companion object {
        // A single val, so the same instance, with an empty label, no icon, no shortcut and a
        // no-op action, is returned on every access.
        val Separator = SlotContextAction(
            displayName = "",
            shortcut = null,
            action = {},
        )

        // Binds the whole clearSlot shortcut collection and runs the caller's callback directly.
        fun clear(action: () -> Unit) = SlotContextAction(
            displayName = "Remove",
            icon = { Icon(Icons.Default.Delete, contentDescription = null) },
            shortcuts = FitEditorKeyShortcuts.clearSlot,
            action = action,
        )

        // This overload takes a signed amount callback, and the action always calls it with +1. It
        // is distinguished from the addOne overload only by the callback's parameter type.
        fun addOneItem(
            addAmount: (Int) -> Unit,
        ) = SlotContextAction(
            displayName = "Add Another",
            icon = { Icon(Icons.Default.Add, contentDescription = null) },
            shortcuts = FitEditorKeyShortcuts.addOneItem,
            action = {
                addAmount(1)
            },
        )

        // Calls addAmount(-1). When showInContextMenu is false the label is null but the Remove
        // icon is still attached, whereas the removeOne overload drops the icon as well.
        fun removeOneItem(
            addAmount: (Int) -> Unit,
            enabled: Boolean = true,
            showInContextMenu: Boolean,
        ) = SlotContextAction(
            displayName = if (showInContextMenu) "Remove One" else null,
            enabled = enabled,
            icon = { Icon(Icons.Default.Remove, contentDescription = null) },
            shortcuts = FitEditorKeyShortcuts.removeOneItem,
            action = {
                addAmount(-1)
            },
        )

        // Same label, icon and shortcuts as the addAmount overload, but runs the caller's
        // no-argument callback as is.
        fun addOneItem(
            addOne: () -> Unit,
        ) = SlotContextAction(
            displayName = "Add Another",
            icon = { Icon(Icons.Default.Add, contentDescription = null) },
            shortcuts = FitEditorKeyShortcuts.addOneItem,
            action = addOne,
        )

        // With showInContextMenu false, both label and icon are null, leaving only the
        // removeOneItem shortcuts and the action; enabled still applies either way.
        fun removeOneItem(
            removeOne: () -> Unit,
            enabled: Boolean = true,
            showInContextMenu: Boolean,
        ) = SlotContextAction(
            displayName = if (showInContextMenu) "Remove One" else null,
            enabled = enabled,
            icon = if (showInContextMenu) {
                { Icon(Icons.Default.Remove, contentDescription = null) }
            } else null,
            shortcuts = FitEditorKeyShortcuts.removeOneItem,
            action = removeOne,
        )

        // Label-less action bound to the toggleItemEnabled shortcut collection.
        fun toggleEnabledState(
            action: () -> Unit,
        ) = SlotContextAction(
            displayName = null,
            shortcuts = FitEditorKeyShortcuts.toggleItemEnabled,
            action = action,
        )

        // Passes a shortcut collection like toggleEnabledState, while the online and overload
        // toggles below pass a single shortcut through the secondary constructor.
        fun togglePrimaryState(
            action: () -> Unit,
        ) = SlotContextAction(
            displayName = null,
            shortcuts = FitEditorKeyShortcuts.toggleItemPrimaryState,
            action = action,
        )

        // Uses the single-shortcut constructor, so the shortcut list holds at most
        // toggleItemOnline.
        fun toggleOnlineState(
            action: () -> Unit,
        ) = SlotContextAction(
            displayName = null,
            shortcut = FitEditorKeyShortcuts.toggleItemOnline,
            action = action,
        )

        // Same shape as toggleOnlineState, bound to toggleItemOverheated.
        fun toggleOverloadState(
            action: () -> Unit,
        ) = SlotContextAction(
            displayName = null,
            shortcut = FitEditorKeyShortcuts.toggleItemOverheated,
            action = action,
        )

        // enabled has no default, so every caller must state whether the move is possible;
        // moveSlotDown repeats this pattern with the down arrow and its own key.
        fun moveSlotUp(
            enabled: Boolean,
            action: () -> Unit,
        ) = SlotContextAction(
            displayName = "Move up",
            enabled = enabled,
            icon = { Icon(Icons.Default.ArrowUpward, contentDescription = null) },
            shortcut = FitEditorKeyShortcuts.moveSlotUpKey,
            action = action,
        )

        fun moveSlotDown(
            enabled: Boolean,
            action: () -> Unit,
        ) = SlotContextAction(
            displayName = "Move down",
            enabled = enabled,
            icon = { Icon(Icons.Default.ArrowDownward, contentDescription = null) },
            shortcut = FitEditorKeyShortcuts.moveSlotDownKey,
            action = action,
        )

        // The text is taken and written before clearAction runs, so it describes the item as it
        // was before removal; running clearAction first could copy an already cleared slot.
        fun cutToClipboard(
            clipboard: Clipboard,
            clearAction: () -> Unit,
            clipboardText: () -> String,
        ) = SlotContextAction(
            displayName = "Cut",
            icon = { Icon(Icons.Default.ContentCut, contentDescription = null) },
            shortcut = FitEditorKeyShortcuts.cutItemToClipboard,
            action = {
                clipboard setText clipboardText()
                clearAction()
            },
        )

        // clipboardText is evaluated each time the action runs, not when the action is built, so
        // it reflects the item at that moment.
        fun copyToClipboard(
            clipboard: Clipboard,
            clipboardText: () -> String,
        ) = SlotContextAction(
            displayName = "Copy",
            icon = { Icon(Icons.Default.ContentCopy, contentDescription = null) },
            shortcut = FitEditorKeyShortcuts.copyItemToClipboard,
            action = {
                clipboard setText clipboardText()
            },
        )

        // Synchronous paste that parses the clipboard text against IxlavikContext.eveData.
        // pasteItem is called only when both the text and the parsed item are non-null, so missing
        // or unparseable text does nothing.
        fun <T> pasteFromClipboard(
            clipboard: Clipboard,
            itemFromClipboardText: (EveData, String) -> T?,
            pasteItem: (T) -> Unit,
        ) = SlotContextAction(
            displayName = "Paste",
            icon = { Icon(Icons.Default.ContentPaste, contentDescription = null) },
            shortcut = FitEditorKeyShortcuts.pasteItemFromClipboard,
            action = {
                clipboard.getText()?.let { clipboardText ->
                    itemFromClipboardText(IxlavikContext.eveData, clipboardText)?.let { item ->
                        pasteItem(item)
                    }
                }
            },
        )

        // Suspending variant that launches its work on coroutineScope, so the action returns
        // without waiting. If that scope is cancelled first, the paste does not happen.
        fun <T> pasteFromClipboard(
            coroutineScope: CoroutineScope,
            clipboard: Clipboard,
            itemFromClipboardText: suspend (EveData, String) -> T?,
            pasteItem: (T) -> Unit,
        ) = SlotContextAction(
            displayName = "Paste",
            icon = { Icon(Icons.Default.ContentPaste, contentDescription = null) },
            shortcut = FitEditorKeyShortcuts.pasteItemFromClipboard,
            action = {
                coroutineScope.launch {
                    // Same null-skipping chain as the synchronous overload, except that
                    // itemFromClipboardText may suspend here.
                    clipboard.getText()?.let { clipboardText ->
                        itemFromClipboardText(IxlavikContext.eveData, clipboardText)?.let { item ->
                            pasteItem(item)
                        }
                    }
                }
            },
        )

        // amount defaults to 1, and fit and itemType are captured when the action is built.
        fun addToCargo(
            undoRedoQueue: FitEditorUndoRedoQueue,
            fit: Fit,
            itemType: EveItemType,
            amount: Int = 1,
        ) = SlotContextAction(
            displayName = "Add to Cargo",
            icon = { Icon(Icons.Default.AddBox, contentDescription = null) },
            shortcut = FitEditorKeyShortcuts.addToCargohold,
            action = {
                // Add to the last cargo slot holding this type, if any; otherwise add a new slot
                val cargoItems = fit.cargohold.contents
                val existingItemSlotIndex = cargoItems.indexOfLast { it.type == itemType }
                val existingItem = if (existingItemSlotIndex == -1) null else cargoItems[existingItemSlotIndex]
                val action = if (existingItem == null) {
                    // No cargo slot holds this type yet, so a new one is created with amount
                    // items.
                    fit.addCargoItemAction(itemType, amount)
                } else {
                    // Merges into the last matching slot. For example, with 3 already there and
                    // amount 1, that slot is set to 4 instead of a second slot being added.
                    fit.setCargoAmountAction(slotIndex = existingItemSlotIndex, existingItem.amount + amount)
                }
                if (action != null) {
                    // Either builder may return null, and then nothing is performed or recorded;
                    // otherwise the change goes through performAndAppend on the undo queue.
                    undoRedoQueue.performAndAppend(action)
                }
            },
        )

        fun mutateItem(
            itemType: EveItemType,
            openMutationEditWindow: () -> Unit,
        ): SlotContextAction? {
            // Offered only for items that are not already mutated; for a mutated type the caller
            // gets null and no action.
            if (itemType.mutation != null) return null
            // enabled is computed once, at construction, from whether any mutaplasmid applies to
            // the type, and it does not change afterwards.
            return SlotContextAction(
                displayName = "Mutate",
                enabled = IxlavikContext.eveData.mutaplasmidsMutating(itemType).isNotEmpty(),
                icon = { Icon(Icons.Default.Transform, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.mutate,
                action = openMutationEditWindow,
            )
        }

        fun editMutation(
            itemType: EveItemType,
            openMutationEditWindow: () -> Unit,
        ): SlotContextAction? {
            // Complement of mutateItem with the same mutate shortcut. For any type exactly one of
            // the two returns an action, so that key never maps to both.
            if (itemType.mutation == null) return null
            return SlotContextAction(
                displayName = "Edit Mutation",
                icon = { Icon(Icons.Default.Edit, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.mutate,
                action = openMutationEditWindow,
            )
        }

        fun revertToBase(
            itemType: EveItemType,
            action: () -> Unit,
        ): SlotContextAction? {
            // Like editMutation, this applies only to mutated items, but it has its own
            // revertToBase shortcut.
            if (itemType.mutation == null) return null
            return SlotContextAction(
                displayName = "Revert to Base",
                icon = { Icon(Icons.Default.Restore, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.revertToBase,
                action = action,
            )
        }

        fun showInfo(
            windowManager: IxlavikWindowManager,
            item: EveItem<*>,
        ) : SlotContextAction {
            // The label comes from the item's type. A ModuleType with isRig gives "Rig Info", a
            // DroneType gives "Drone Info", and any type not matched here gives "Item Info".
            val typeName = when (val type = item.type) {
                is ModuleType -> if (type.isRig) "Rig" else "Module"
                is DroneType -> "Drone"
                is BoosterType -> "Booster"
                is ImplantType -> "Implant"
                is ChargeType -> "Charge"
                is SubsystemType -> "Subsystem"
                else -> "Item"
            }
            // The info window receives the whole item, not only its type.
            return SlotContextAction(
                displayName = "$typeName Info",
                icon = { Icon(Icons.Default.Info, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.itemInfo,
                action = {
                    windowManager.showItemInfoWindow(item)
                },
            )
        }

        // itemType is captured when the action is built and handed to the dialog callback.
        // shortcut = null leaves this action with an empty shortcut list.
        fun editItemPriceOverride(
            itemType: EveItemType,
            enabled: Boolean,
            showPriceOverrideDialog: (EveItemType) -> Unit,
        ) = SlotContextAction(
            displayName = "Edit Price Override",
            enabled = enabled,
            icon = { Icon(Icons.Default.AttachMoney, contentDescription = null) },
            shortcut = null,
            action = {
                showPriceOverrideDialog(itemType)
            },
        )

        // The fit's handle is looked up in IxlavikContext.fits when the action runs, not when it
        // is built, and is then opened through fitOpener in a secondary window.
        fun openFit(
            fitOpener: FitOpener,
            fit: Fit,
        ) = SlotContextAction(
            displayName = "Open in Window",
            icon = { Icon(Icons.Default.OpenInNew, contentDescription = null) },
            shortcut = FitEditorKeyShortcuts.openRemoteEffectSource,
            action = {
                val fitHandle = IxlavikContext.fits.handleOf(fit)
                fitOpener.openFitInSecondaryWindow(fitHandle)
            }
        )
    }
}

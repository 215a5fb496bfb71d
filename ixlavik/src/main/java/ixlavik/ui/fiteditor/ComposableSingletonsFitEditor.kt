/*
 * Holds fixed composable lambdas for the fit editor as properties of one object. Each lambda is
 * created once, when the object is initialized, and every read returns that same instance. Most of
 * them wrap a single Icons call. The rest adapt shared widgets to the slot shapes that callers
 * expect: suggestion rows taking an EveItemType and its text, a menu button taking an
 * ActionsMenuScope block, and the fit table's header row. The only runtime input is the price
 * setting read inside headerRow.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.widgets.HeaderRowScope
import compose.widgets.TextCell
import compose.widgets.defaultTextItemContent
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.ui.ActionsMenuButton
import ixlavik.ui.ActionsMenuScope
import ixlavik.ui.Icons

/**
 * Holder for the fit editor's composable lambdas that capture nothing, kept as shared singletons.
 */
internal object ComposableSingletonsFitEditor {
    /**
     * Takes no parameters, so it fits any slot that expects a plain composable with no arguments.
     */
    val keyShortcutsTooltip: @Composable (() -> Unit) = {
        FitEditorKeyShortcutsTooltip()
    }
    /**
     * The caller's block runs inside ActionsMenuButton's trailing lambda, so its ActionsMenuScope
     * receiver is supplied by that button; the title is always "Fit Actions".
     */
    val actionsMenuButton: @Composable ((ActionsMenuScope.() -> Unit) -> Unit) = { content ->
        ActionsMenuButton("Fit Actions") {
            content()
        }
    }
    val eveItemInfo: @Composable (() -> Unit) = {
        Icons.EveItemInfo()
    }
    val copyIcon: @Composable (() -> Unit) = {
        Icons.Copy()
    }
    val copyWithOptionsIcon: @Composable (() -> Unit) = {
        Icons.CopyWithOptions()
    }
    val editIcon: @Composable (() -> Unit) = {
        Icons.Edit()
    }
    val hashtagIcon: @Composable (() -> Unit) = {
        Icons.Hashtag()
    }
    val pricesIcon: @Composable (() -> Unit) = {
        Icons.Prices()
    }
    val packForBattleIcon: @Composable (() -> Unit) = {
        Icons.PackForBattle()
    }
    val loadChargesIcon: @Composable (() -> Unit) = {
        Icons.LoadCharges()
    }
    val optimizeFitIcon: @Composable (() -> Unit) = {
        Icons.OptimizeFit()
    }
    /**
     * Passes both arguments unchanged to DefaultSuggestedEveItemTypeContent; the body does not use
     * the RowScope receiver.
     */
    val suggestedEveItemTypeContent: @Composable (RowScope.(EveItemType, String) -> Unit) = {
            eveItemType,
            itemText,
        ->
        DefaultSuggestedEveItemTypeContent(
            eveItemType,
            itemText,
        )
    }
    /**
     * Same body as suggestedEveItemTypeContent, for the charge selector.
     */
    val suggestedChargeTypeContent: @Composable (RowScope.(EveItemType, String) -> Unit) = {
            eveItemType,
            itemText,
        ->
        DefaultSuggestedEveItemTypeContent(
            eveItemType,
            itemText,
        )
    }
    /**
     * Ignores the item argument and renders only the display text, so this slot works for items of
     * any type.
     */
    val textItemContent: @Composable (RowScope.(Any?, String) -> Unit) = {
            item,
            itemText,
        ->
        defaultTextItemContent(itemText)
    }
    val deleteIcon: @Composable (() -> Unit) = {
        Icons.Delete()
    }
    val plusOneIcon: @Composable (() -> Unit) = {
        Icons.PlusOne()
    }
    val minusOneIcon: @Composable (() -> Unit) = {
        Icons.MinusOne()
    }
    /**
     * Draws the same icon as plusOneIcon but is a separate lambda instance; the same holds for the
     * other Alt properties below.
     */
    val plusOneIconAlt: @Composable (() -> Unit) = {
        Icons.PlusOne()
    }
    val minusOneIconAlt: @Composable (() -> Unit) = {
        Icons.MinusOne()
    }
    val moveUpIcon: @Composable (() -> Unit) = {
        Icons.MoveUp()
    }
    val moveDownIcon: @Composable (() -> Unit) = {
        Icons.MoveDown()
    }
    val cutIcon: @Composable (() -> Unit) = {
        Icons.Cut()
    }
    /**
     * Duplicate reuses the Copy icon rather than a dedicated one.
     */
    val duplicateIcon: @Composable (() -> Unit) = {
        Icons.Copy()
    }
    val pasteIcon: @Composable (() -> Unit) = {
        Icons.Paste()
    }
    val pasteIconAlt: @Composable (() -> Unit) = {
        Icons.Paste()
    }
    val addToCargoIcon: @Composable (() -> Unit) = {
        Icons.AddToCargo()
    }
    val editMutationIcon: @Composable (() -> Unit) = {
        Icons.EditMutation()
    }
    val editMutationIconAlt: @Composable (() -> Unit) = {
        Icons.EditMutation()
    }
    val revertMutationIcon: @Composable (() -> Unit) = {
        Icons.RevertMutation()
    }
    val eveItemInfoAlt: @Composable (() -> Unit) = {
        Icons.EveItemInfo()
    }
    val pricesAlt: @Composable (() -> Unit) = {
        Icons.Prices()
    }
    val openInNewIcon: @Composable (() -> Unit) = {
        Icons.OpenInNew()
    }
    val openInNewIconAlt: @Composable (() -> Unit) = {
        Icons.OpenInNew()
    }
    /**
     * Columns 0 to 2 get empty cells, so the text labels start at index 3 and Price takes index 7.
     */
    val headerRow: @Composable (HeaderRowScope.() -> Unit) = {
        EmptyCell(0)
        EmptyCell(1)
        EmptyCell(2)
        TextCell(3, "Power")
        TextCell(4, "CPU")
        TextCell(5, "Range")
        TextCell(6, "Effect")
        // Price column, shown only when prices are enabled for the fit editor
        AnimatedVisibility(
            visible = IxlavikContext.settings.prices.showInFitEditor,
        ) {
            // The Price header is shown through AnimatedVisibility rather than being left out, so
            // changing showInFitEditor animates this cell instead of removing it at once.
            TextCell(7, "Price")
        }
    }
}

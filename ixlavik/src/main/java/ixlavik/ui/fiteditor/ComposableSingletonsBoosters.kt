/*
 * Holds the fit editor's fixed composable lambdas for boosters: the enable-all, disable-all and
 * check-mark icons, the placeholder row for an empty booster slot, and the content of a suggested
 * booster row.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import compose.utils.HSpacer
import compose.widgets.GridScope
import eve.data.BoosterType
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

internal val enableAllIcon: @Composable () -> Unit = {
    Icons.EnableAll()
}

internal val disableAllIcon: @Composable () -> Unit = {
    Icons.DisableAll()
}

internal val checkIcon: @Composable () -> Unit = {
    Icon(IxlavikTheme.iconStyle.Check, null)
}

internal val emptyBoosterSlotRow: @Composable GridScope.GridRowScope.() -> Unit = {
    EmptyRowContent(text = "Empty booster slot")
}

/**
 * The String argument is ignored. The name's weight takes all spare width, which pushes the slot
 * name and any price to the row's end.
 */
internal val suggestedBoosterRow: @Composable RowScope.(BoosterType, String) -> Unit = { boosterType, _ ->
    DefaultSuggestedEveItemTypeIcon(boosterType)
    Text(boosterType.name, Modifier.weight(1f))
    HSpacer(IxlavikTheme.spacing.medium)
    Text(slotName(boosterType))
    if (IxlavikContext.settings.prices.showInFitEditorSuggestedItems) {
        // The price shows only when that setting is on. Its fixed width and end alignment line
        // prices up in one column across rows.
        HSpacer(IxlavikTheme.spacing.medium)
        ItemPrice(
            boosterType,
            alignment = TextAlign.End,
            modifier = Modifier.width(IxlavikTheme.sizes.fitEditorSuggestedItemsPriceWidth)
        )
    }
}

/*
 * Shared composable lambdas for the fit editor's implant list, kept as fields of a singleton so
 * each caller reuses one instance. The suggested-item row draws an icon and a name for an
 * ImplantType or a PirateImplantSet, and for an implant it also draws the slot name. When the
 * price setting is on, it then adds a fixed-width price column read from IxlavikContext.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import compose.utils.HSpacer
import compose.widgets.GridScope

import eve.data.ImplantType
import eve.data.PirateImplantSet

import ixlavik.IxlavikContext
import ixlavik.ui.shortName
import ixlavik.ui.IxlavikTheme

internal object ComposableSingletonsImplants {

    // The pirate set icon, filling the suggested item icon container
    val pirateSetIcon: @Composable () -> Unit = {
        PirateSetIcon(Modifier.fillMaxSize())
    }

    // A row in the list of suggested implants and pirate implant sets
    val suggestedItemRow: @Composable RowScope.(Any, String) -> Unit = { item, _ ->
        val text: String
        if (item is ImplantType) {
            DefaultSuggestedEveItemTypeIcon(item)
            // Weight 1 lets the name fill the free width, which pushes the slot name and price to
            // the row's end.
            Text(
                modifier = Modifier.weight(1.0f),
                text = item.shortName(),
            )

            HSpacer(IxlavikTheme.spacing.medium)

            text = slotName(item)
            Text(text)
        } else if (item is PirateImplantSet) {
            // Puts the shared set icon in the standard icon container so it lines up with the
            // implant icons.
            DefaultSuggestedIconContainer(pirateSetIcon)

            Text(
                modifier = Modifier.weight(1.0f),
                text = item.displayName
            )
        }
        if (IxlavikContext.settings.prices.showInFitEditorSuggestedItems) {
            HSpacer(IxlavikTheme.spacing.medium)

            val prices = IxlavikContext.eveItemPrices
            // A set is priced over all its implant types together. If no price data is loaded,
            // prices is null and Price receives null.
            val priceInfo =
                when (item) {
                    is ImplantType -> prices?.priceInfoOf(item)
                    is PirateImplantSet -> prices?.priceInfoOf(item.implantTypes)
                    else -> null
                }

            // Fixed width and end alignment keep prices in one column across rows.
            Price(
                priceInfo,
                TextAlign.End,
                Modifier.width(IxlavikTheme.sizes.fitEditorSuggestedItemsPriceWidth)
            )
        }
    }

    // The content of an empty implant slot row
    val emptySlotRow: @Composable GridScope.GridRowScope.() -> Unit = {
        EmptyRowContent(text = "Empty implant slot")
    }
}

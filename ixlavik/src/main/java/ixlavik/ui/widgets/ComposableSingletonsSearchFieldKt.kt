/*
 * Holds one shared lambda that draws the search icon with the label "Search" and padding on both
 * sides.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

internal object ComposableSingletonsSearchFieldKt {
    /**
     * Start and end padding come from IxlavikTheme.spacing, so they follow the theme in effect.
     */
    @JvmField
    val searchIcon: @Composable () -> Unit = {
        Icons.Search(
            "Search",
            Modifier.padding(
                start = IxlavikTheme.spacing.largeish,
                end = IxlavikTheme.spacing.xxsmall,
            )
        )
    }
}

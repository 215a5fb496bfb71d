/*
 * Holds one shared row-item lambda that ignores the item value and shows only its name through
 * defaultTextItemContent.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.widgets.defaultTextItemContent

internal object ComposableSingletonsSlotRowKt {
    @JvmField
    val textItemContent: @Composable RowScope.(Any?, String) -> Unit = { _, name ->
        defaultTextItemContent(name)
    }
}

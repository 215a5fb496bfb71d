/*
 * Holds one shared lambda that draws Checkmark for a row's checked flag.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCheckedKt {
    @JvmField
    val checkmark: @Composable RowScope.(Boolean) -> Unit = { checked -> Checkmark(checked) }
}

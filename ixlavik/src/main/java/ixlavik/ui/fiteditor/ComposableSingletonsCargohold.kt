/*
 * Supplies the placeholder row content shown for an empty cargo slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope

internal val emptyCargoSlotRow: @Composable GridScope.GridRowScope.() -> Unit = {
    EmptyRowContent(text = "Empty cargo slot")
}

package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

/**
 * Each lambda is created once here and shared by every empty damage slot row.
 */
internal object ComposableSingletonsIncomingDamage {

    // The content of an empty damage slot row
    val emptySlotRow: @Composable GridScope.GridRowScope.() -> Unit = {
        EmptyRowContent(text = "Empty damage slot")
    }
}

/*
 * Defines the drone slot icon and reuses it as the leading icon of the empty drone slot
 * placeholder row.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.ui.Icons

internal val droneSlotIcon: @Composable () -> Unit = {
    Icons.DroneSlot()
}

internal val emptyDroneSlotRow: @Composable GridScope.GridRowScope.() -> Unit = {
    EmptyRowContent(droneSlotIcon, "Empty drone slot")
}

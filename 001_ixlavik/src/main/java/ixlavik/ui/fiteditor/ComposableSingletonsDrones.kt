package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.ui.Icons

internal val lambda1045294634: @Composable () -> Unit = {
    Icons.DroneSlot()
}

/**
 * Empty drone rows pass the drone slot icon along with their text.
 */
internal val lambda1261182409: @Composable GridScope.GridRowScope.() -> Unit = {
    EmptyRowContent(lambda1045294634, "Empty drone slot")
}

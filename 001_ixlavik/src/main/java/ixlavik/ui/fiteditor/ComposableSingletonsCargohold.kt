package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope

/**
 * Row content for an empty cargo slot; only text is passed.
 */
internal val lambda1838777960: @Composable GridScope.GridRowScope.() -> Unit = {
    EmptyRowContent(text = "Empty cargo slot")
}

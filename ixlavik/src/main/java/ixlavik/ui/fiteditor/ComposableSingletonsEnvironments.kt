/*
 * Provides the row content for a suggested environment, which shows its icon and then its name and
 * ignores the String argument. Also provides the placeholder row for an empty environment slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.EnvironmentType

internal val suggestedEnvironmentRow: @Composable RowScope.(EnvironmentType, String) -> Unit = { envType, _ ->
    DefaultSuggestedEveItemTypeIcon(envType)
    Text(envType.name)
}

internal val emptyEnvironmentSlotRow: @Composable GridScope.GridRowScope.() -> Unit = {
    EmptyRowContent(text = "Empty environment slot")
}

/*
 * Gives each settings pane a composable icon that wraps a Material outlined icon. Each takes an
 * optional modifier and passes null as its content description, so the icon is decorative and the
 * pane title beside it carries the meaning.
 */
package ixlavik.ui.settings

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Help
import androidx.compose.material.icons.outlined.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The icons of the settings panes.
 */
object WidgetIcons {
    /**
     * Each function fits the (Modifier) -> Unit shape of PaneDescriptor.icon, so it can be passed
     * by reference. PaneListItem gives a pane's icon a 20 dp size modifier.
     */
    @Composable fun BoardSettings(modifier: Modifier = Modifier) = Icon(Icons.Outlined.Palette, null, modifier)
    @Composable fun ExportFit(modifier: Modifier = Modifier) = Icon(Icons.Outlined.FileUpload, null, modifier)
    @Composable fun Help(modifier: Modifier = Modifier) = Icon(Icons.AutoMirrored.Outlined.Help, null, modifier)
    @Composable fun BotLeagues(modifier: Modifier = Modifier) = Icon(Icons.Outlined.EmojiEvents, null, modifier)
    @Composable fun Currency(modifier: Modifier = Modifier) = Icon(Icons.Outlined.AttachMoney, null, modifier)
    @Composable fun AnalyticsTracking(modifier: Modifier = Modifier) = Icon(Icons.Outlined.Analytics, null, modifier)
    @Composable fun SystemUpdates(modifier: Modifier = Modifier) = Icon(Icons.Outlined.SystemUpdate, null, modifier)
    @Composable fun Info(modifier: Modifier = Modifier) = Icon(Icons.Outlined.Info, null, modifier)
}

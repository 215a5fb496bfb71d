/*
 * Lists the settings panes as enum entries, each pairing the title and icon required by
 * PaneDescriptor with the composable that draws the pane. Each entry also has a flag that says
 * whether the pane's content may scroll vertically. The entries' declaration order is the order
 * values() returns. The companion gives Appearance as the starting pane.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.ui.widgets.PaneDescriptor

/**
 * The icon lambda takes a Modifier, so the caller decides its size and placement; each entry
 * passes it straight to a WidgetIcons composable.
 */
enum class SettingsPane(
    override val title: String,
    override val icon: @Composable (Modifier) -> Unit,
    val content: @Composable () -> Unit,
    val verticallyScrollable: Boolean,
) : PaneDescriptor {
    Appearance(
        "Appearance",
        {
            WidgetIcons.BoardSettings(modifier = it)
        },
        { AppearanceSettingsPane() },
        verticallyScrollable = true,
    ),
    FitExportOptions(
        "Fit Export",
        {
            WidgetIcons.ExportFit(modifier = it)
        },
        { ExportFitSettingsPane() },
        verticallyScrollable = true,
    ),
    /**
     * verticallyScrollable is false only here and for SoftwareUpdates; every other entry sets it
     * true.
     */
    SkillSets(
        "Skill Sets",
        {
            WidgetIcons.Help(modifier = it)
        },
        { SkillSetsSettingsPane() },
        verticallyScrollable = false,
    ),
    Tournaments(
        "Tournaments",
        {
            WidgetIcons.BotLeagues(modifier = it)
        },
        { TournamentsSettingsPane() },
        verticallyScrollable = true,
    ),
    Prices(
        "Prices",
        {
            WidgetIcons.Currency(modifier = it)
        },
        { PricesSettingsPane() },
        verticallyScrollable = true,
    ),
    TrackingConsent(
        "Tracking Consent",
        {
            WidgetIcons.AnalyticsTracking(modifier = it)
        },
        { AnalyticsConsentSettingsPane() },
        verticallyScrollable = true,
    ),
    SoftwareUpdates(
        "Ixlavik Updates",
        {
            WidgetIcons.SystemUpdates(modifier = it)
        },
        { SoftwareUpdateSettingsPane() },
        verticallyScrollable = false,
    ),
    About(
        "About Ixlavik",
        {
            WidgetIcons.Info(modifier = it)
        },
        { AboutPane() },
        verticallyScrollable = true,
    ),
    /**
     * The semicolon ends the entry list; a class body after the entries, such as the companion
     * object, needs it.
     */
    ;

    companion object {
        /**
         * Written as a getter, so it holds no stored field and returns Appearance on every access.
         */
        val default: SettingsPane get() = Appearance
    }
}

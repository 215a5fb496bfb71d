/*
 * Keeps a snapshot list of the secondary windows. show adds an entry for a new key, or bumps the
 * raise counter of the entry already open under that key. Windows composes one window for each
 * entry and brings it to the front whenever its counter changes. Closing a window removes its
 * entry. Windows must be composed inside the application, as Main does, for any of this to appear.
 */
package ixlavik

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.FitOpener
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.graphs.GraphsWindowContent
import ixlavik.ui.market.ItemInfo
import ixlavik.ui.settings.SettingsWindowContent
import ixlavik.ui.tournaments.TournamentsWindowContent

/**
 * Opens the program's secondary windows; each is shown by [Windows], once: opening it again brings it to the front.
 */
object IxlavikWindowManager : FitOpener {
    /**
     * An open window. size is only its starting size, and title is read each time it composes, so
     * a renamed fit retitles its window.
     */
    private class OpenWindow(
        val key: Any,
        val size: DpSize,
        val title: () -> String,
        val content: @Composable (close: () -> Unit) -> Unit,
    ) {
        /**
         * Only changes to this value matter: each one restarts the effect that raises the window.
         */
        var raiseCount by mutableIntStateOf(0)
    }

    /**
     * Snapshot state, so adding or removing an entry recomposes Windows.
     */
    private val windows = mutableStateListOf<OpenWindow>()

    private fun show(key: Any, size: DpSize, title: () -> String, content: @Composable (close: () -> Unit) -> Unit) {
        // Keys compare by equals: a string for each fixed window, the item for item info, and the
        // fit paired with its rules for fit windows.
        val window = windows.firstOrNull { it.key == key }
        if (window == null) windows += OpenWindow(key, size, title, content) else window.raiseCount++
    }

    fun showSettingsWindow() = show("settings", DpSize(900.dp, 640.dp), { "Settings" }) {
        SettingsWindowContent()
    }

    /**
     * If the graphs window is already open, this initialFit is dropped, because the existing entry
     * keeps its own content.
     */
    fun showGraphsWindow(initialFit: FitHandle? = null) = show("graphs", DpSize(1200.dp, 800.dp), { "Graphs" }) {
        GraphsWindowContent(initialFit)
    }

    fun showTournamentsWindow() = show("tournaments", DpSize(1000.dp, 700.dp), { "Tournaments" }) {
        TournamentsWindowContent()
    }

    fun showItemInfoWindow(item: EveItem<*>) = show(item, DpSize(500.dp, 700.dp), { item.type.name }) {
        ItemInfo(item)
    }

    // A fit opened under a tournament's rules gets a window of its own beside the plain one
    override fun openFitInSecondaryWindow(fitHandle: FitHandle, tournamentRules: TournamentRules?) =
        show(fitHandle to tournamentRules, DpSize(1300.dp, 850.dp), { fitHandle.name }) { close ->
            // The window goes with its fit
            if (fitHandle !in IxlavikContext.fits.handles) {
                // Closing changes the window list, so it runs as an effect and not during
                // composition.
                LaunchedEffect(Unit) { close() }
                return@show
            }
            // Stays null, and nothing is drawn, until the engine fit for this handle is loaded.
            val fit by produceState<Fit?>(null, fitHandle) { value = IxlavikContext.fits.engineFitOf(fitHandle) }
            fit?.let { FitEditorAndStats(it, tournamentRules) }
        }

    /**
     * The open windows.
     */
    @Composable
    fun Windows() {
        for (window in windows) {
            // OpenWindow compares by identity, so keying on it ties each window's composition to
            // its entry when others are removed.
            key(window) {
                val close = { windows -= window }
                IxlavikWindow(window.title(), window.size, onCloseRequest = close) {
                    // This also runs on the first composition, with a count of 0, which brings a
                    // new window to the front.
                    LaunchedEffect(window.raiseCount) { this@IxlavikWindow.window.toFront() }
                    window.content(close)
                }
            }
        }
    }
}

/**
 * A window of the program, in its theme and with the standard dialogs.
 */
@Composable
fun IxlavikWindow(title: String, size: DpSize, onCloseRequest: () -> Unit, content: @Composable FrameWindowScope.() -> Unit) =
    Window(onCloseRequest = onCloseRequest, state = rememberWindowState(size = size), title = title) {
        // Gives each window the same theme, tooltips and standard dialogs as offscreen screens.
        OffscreenApplicationUi { content() }
    }

@Composable
private fun FitEditorAndStats(fit: Fit, tournamentRules: TournamentRules?) {
    Row(Modifier.fillMaxSize()) {
        // The manager is both the window manager and the fit opener, so windows opened from the
        // editor land in this same list.
        FitEditor(fit, Modifier.weight(1f), tournamentRules, windowManager = IxlavikWindowManager, fitOpener = IxlavikWindowManager)
        // The editor takes the remaining width, and the stats keep a fixed 420dp.
        Box(Modifier.width(420.dp)) { FitStats(fit) }
    }
}

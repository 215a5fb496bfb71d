/*
 * Starts the program. It loads the settings, begins loading the EVE data in the background, and
 * shows a Swing splash with progress while the context initializes and warms up. It then runs the
 * Compose application until it ends, closes the context and exits the process.
 */
package ixlavik

import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.application

import eve.data.EveData
import eve.data.load

import java.awt.EventQueue

import javax.swing.JLabel
import javax.swing.JWindow
import javax.swing.SwingConstants

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

import ixlavik.ui.MainWindow

fun main() {
    IxlavikContext.settings = loadIxlavikSettings()
    // Loading starts before the splash appears, so it overlaps with the splash and the context's
    // other start-up work.
    val eveDataDeferred = GlobalScope.async(Dispatchers.Default) { EveData.load() }

    // A small window showing the progress until the main window opens
    val progress = JLabel("Starting Ixlavik", SwingConstants.CENTER)
    val splash = JWindow().apply {
        contentPane.add(progress)
        setSize(360, 80)
        setLocationRelativeTo(null)
        isVisible = true
    }
    runBlocking {
        IxlavikContext.initialize(eveDataDeferred = eveDataDeferred) { message ->
            EventQueue.invokeLater { progress.text = "$message…" }
        }
        withContext(Dispatchers.Swing) {
            progress.text = "Warming up…"
            // The warmup holds the event thread, so the message is painted now
            progress.paintImmediately(progress.bounds)
            // Warmup uses the splash screen's scale as its density.
            IxlavikContext.warmup(Density(splash.graphicsConfiguration.defaultTransform.scaleX.toFloat()))
            splash.dispose()
        }
    }

    // With exitProcessOnExit off, control returns here after the last window closes, so the
    // context is closed before exitProcess.
    application(exitProcessOnExit = false) {
        MainWindow(onCloseRequest = ::exitApplication)
        IxlavikWindowManager.Windows()
    }
    IxlavikContext.close()
    exitProcess(0)
}

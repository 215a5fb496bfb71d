package ixlavik.ui.tournaments

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest

import eve.data.EveData
import eve.data.load

import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.SettingsFile
import ixlavik.storage.StoredFit
import ixlavik.tournaments.Composition

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TournamentsWindowTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun compositionShowsEveryBrokenRuleAndItsUtilities() = runComposeUiTest {
        val eveData = EveData.load()
        IxlavikContext.settings = IxlavikSettings(SettingsFile(null))
        runBlocking {
            IxlavikContext.initialize(File(tmp.root, "fits.dat"), tmp.newFolder(), CompletableDeferred(eveData), true) {}
        }
        try {
            val handle = IxlavikContext.fits.addFit("Tackle", StoredFit(eveData.shipType("Svipul").itemId))
            runBlocking {
                val fit = IxlavikContext.fits.engineFitOf(handle)
                IxlavikContext.fits.modify(fit) {
                    fit.fitModule(eveData.moduleType("Stasis Webifier I"), 0)
                    fit.fitModule(eveData.moduleType("Warp Scrambler I"), 1)
                }
            }
            // Five destroyers, and two prize ships
            val ships = listOf("Jackdaw", "Jackdaw", "Svipul", "Svipul", "Cambion", "Chremoas").map { Composition.Ship(eveData.shipType(it), null) }
            val svipul = Composition.Ship(eveData.shipType("Svipul"), handle)
            IxlavikContext.tournaments.put(Composition(1, "Brawl", ships + svipul))

            setContent { OffscreenApplicationUi { TournamentsWindowContent() } }
            onNodeWithText("At most 4 destroyers are allowed").assertExists()
            onNodeWithText("At most one AT prize ship is allowed").assertExists()
            waitUntil { onAllNodesWithText("1× Web or Grappler: Svipul").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("1× Scrambler or WDFG: Svipul").assertExists()
        } finally {
            IxlavikContext.close()
        }
    }
}

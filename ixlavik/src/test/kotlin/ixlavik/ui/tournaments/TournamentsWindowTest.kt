/*
 * Checks that the tournaments window lists each rule a composition breaks, and which ships bring
 * each utility. The test stores a Svipul fitted with a webifier and a scrambler. It then builds a
 * composition around that ship and puts it into IxlavikContext.tournaments before the window is
 * composed, so the window shows it from the start.
 */
package ixlavik.ui.tournaments

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest

import ixlavik.IxlavikContext
import ixlavik.OffscreenApplicationUi
import ixlavik.storage.StoredFit
import ixlavik.tournaments.Composition
import ixlavik.withTestContext

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TournamentsWindowTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun compositionShowsEveryBrokenRuleAndItsUtilities() = withTestContext(tmp) {
        val handle = IxlavikContext.fits.addFit("Tackle", StoredFit(shipType("Svipul").itemId))
        val fit = IxlavikContext.fits.engineFitOf(handle)
        IxlavikContext.fits.modify(fit) {
            fit.fitModule(moduleType("Stasis Webifier I"), 0)
            fit.fitModule(moduleType("Warp Scrambler I"), 1)
        }
        // Five destroyers, and two prize ships
        val ships = listOf("Jackdaw", "Jackdaw", "Svipul", "Svipul", "Cambion", "Chremoas").map { Composition.Ship(shipType(it), null) }
        // Only this entry carries the fit handle, so it is the one Svipul whose modules can supply
        // the utilities asserted below.
        val svipul = Composition.Ship(shipType("Svipul"), handle)
        // With this Svipul the composition has seven ships; the two rule messages below expect its
        // destroyer count to exceed 4 and its prize ship count to exceed one.
        IxlavikContext.tournaments.put(Composition(1, "Brawl", ships + svipul))

        runComposeUiTest {
            setContent { OffscreenApplicationUi { TournamentsWindowContent() } }
            onNodeWithText("At most 4 destroyers are allowed").assertExists()
            onNodeWithText("At most one AT prize ship is allowed").assertExists()
            // Waits with the default timeout for the web line; after that the scrambler line is
            // checked at once.
            waitUntil { onAllNodesWithText("1× Web or Grappler: Svipul").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("1× Scrambler or WDFG: Svipul").assertExists()
        }
    }
}

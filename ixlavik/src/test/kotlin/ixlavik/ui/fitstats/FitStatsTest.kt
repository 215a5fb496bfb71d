/*
 * Shows FitStats for three fits in turn and checks its numbers, which sections appear, and the
 * price line with its tooltip. The fits are made in one modification of a temporary fit scope. A
 * Compose state swaps the shown fit, so each assignment recomposes the stats for the next ship.
 * The price checks wait for the context's asynchronously loaded prices, then clear and restore
 * them to see the loading text.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp

import eve.data.asHitPoints
import eve.data.asResistFactor

import ixlavik.IxlavikContext
import ixlavik.OffscreenApplicationUi
import ixlavik.fitting.Module
import ixlavik.withTestContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

@OptIn(ExperimentalTestApi::class)
class FitStatsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun showsTheStatsAndTheSectionsByTheirRules() = withTestContext(tmp) {
        // All three fits are built in one modification. The Caracal's repairer is set active,
        // while the Skua's keeps the state it was fitted with.
        val (caracal, osprey, skua) = IxlavikContext.fits.withTemporaryFit(shipType("Caracal")) {
            modify {
                val repairer = moduleType("Small Remote Shield Booster I")
                listOf("Caracal", "Osprey", "Skua").map { newFit(shipType(it)) }.also { (caracal, _, skua) ->
                    fitModule(caracal, repairer, 0).setState(Module.State.ACTIVE)
                    fitModule(skua, repairer, 0)
                }
            }
        }
        runComposeUiTest {
            // Changing this state recomposes FitStats for the newly assigned fit.
            var shown by mutableStateOf(caracal)
            // Short, so that the price's tooltip has room below it
            setContent { OffscreenApplicationUi { FitStats(shown, Modifier.height(400.dp)) } }
            // 380 tf and 640 MW, +25% by skills, less the remote shield booster's 20 tf and 8 MW
            onNodeWithText("455 tf available").assertExists()
            // 640 × 1.25 = 800, less 8 for the repairer, gives 792.
            onNodeWithText("792 MW available").assertExists()
            onNodeWithText(caracal.defenses.ehp.asHitPoints(true, true)).assertExists()
            // With no repairs of its own, the layer with the most EHP
            val main = caracal.defenses.all.maxBy { it.ehp }
            onNodeWithText("${main.resistFactor.asResistFactor()} (${main.name.lowercase()})").assertExists()
            // No logistics ship, but it repairs others
            onNodeWithText("Firepower").assertExists()
            onNodeWithText("Remote Repairs").assertExists()

            // The Osprey shows Remote Repairs with no repairer fitted, and it shows no Firepower.
            shown = osprey
            onNodeWithText("Firepower").assertDoesNotExist()
            onNodeWithText("Remote Repairs").assertExists()

            // The repairer is only online
            shown = skua
            onNodeWithText("Firepower").assertExists()
            onNodeWithText("Remote Repairs").assertDoesNotExist()

            // Prices load asynchronously; polls every 10 ms until they are set.
            val prices = runBlocking {
                while (IxlavikContext.eveItemPrices == null) delay(10)
                IxlavikContext.eveItemPrices
            }
            // Clearing the prices shows the loading text; setting them back restores the price
            // line.
            IxlavikContext.eveItemPrices = null
            onNodeWithText("Fetching…").assertExists()
            IxlavikContext.eveItemPrices = prices
            // The repairer's price; the Skua's is unknown
            onNodeWithText("18,000 ISK*").performScrollTo().performMouseInput { moveTo(center) }
            // Advances the test clock so the tooltip for the hovered price appears.
            mainClock.advanceTimeBy(1000)
            onNodeWithText("*some prices unknown").assertExists()
            // The launcher and its 40 missiles
            runBlocking {
                IxlavikContext.fits.modify(skua) { fitModule(skua, moduleType("Light Missile Launcher I"), 1).setCharge(chargeType("Scourge Light Missile")) }
            }
            // The total rises by 63,600 over the earlier 18,000.
            onNodeWithText("81,600 ISK*").assertExists()
        }
    }
}

/*
 * UI tests of the market tree and of the item info view, each run in a fresh test context whose
 * files live in a temporary folder. The first test clicks through a filtered tree and checks which
 * item reached the pick callback. The second fits a module through the fits store and reads the
 * resulting resistance in the info table.
 */
package ixlavik.ui.market

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest

import eve.data.EveItemType
import eve.data.ModuleType

import ixlavik.IxlavikContext
import ixlavik.OffscreenApplicationUi
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit
import ixlavik.withTestContext

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

@OptIn(ExperimentalTestApi::class)
class MarketTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun treeFiltersAndExpandsToThePickedItem() = withTestContext(tmp) {
        val picked = mutableListOf<EveItemType>()
        runComposeUiTest {
            setContent {
                OffscreenApplicationUi {
                    // Keeps only modules that aren't rigs, which is why the Rigs group must be
                    // missing from the tree below.
                    val filter = { type: EveItemType -> (type is ModuleType) && !type.isRig }
                    // The fourth argument adds each picked item to picked, which is checked after
                    // the UI block ends.
                    MiniMarketTree(listOf(marketGroups.shipEquipment), "Equipment", filter, { picked += it }, {})
                }
            }
            onNodeWithText("Ship Equipment", substring = true).performClick()
            onNodeWithText("Rigs", substring = true).assertDoesNotExist()
            onNodeWithText("Engineering", substring = true).performClick()
            onNodeWithText("Small Capacitor Booster I").performClick()
            // Moves the test clock a second ahead before leaving the UI block; the assert after it
            // expects exactly one pick.
            mainClock.advanceTimeBy(1000)
        }
        assertEquals(listOf(moduleType("Small Capacitor Booster I")), picked)
    }

    @Test
    fun itemInfoShowsTheShipResonanceComputedWithAFittedDamageControl() = withTestContext(tmp) {
        val fits = IxlavikContext.fits
        val fit = fits.engineFitOf(fits.addFit("A", StoredFit(shipType("Caracal").itemId)))
        fits.modify(fit) { fitModule(fit, moduleType("Damage Control I"), 0).setState(Module.State.ACTIVE) }
        runComposeUiTest {
            // The table row is matched by having its name, the base 0.5 and the fitted 0.45 all on
            // one node.
            setContent { OffscreenApplicationUi { ItemInfo(fit.ship) } }
            // 0.5 of the Caracal times 0.9 of the damage control
            onNode(hasText("Armor EM Damage Resistance") and hasText("0.5") and hasText("0.45")).assertExists()
        }
    }
}

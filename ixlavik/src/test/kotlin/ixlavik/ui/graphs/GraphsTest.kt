/*
 * Tests the graphs window: two checks of plain formulas for capacitor recharge and turret hit
 * chance, and a Compose UI test that follows one fit across panes. The UI test builds its fit
 * before runComposeUiTest starts. It then changes the fit while the window is open, through the
 * same IxlavikContext.fits.modify, and checks that the window keeps up, including when the fit is
 * closed and the pane is switched.
 */
package ixlavik.ui.graphs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest

import ixlavik.IxlavikContext
import ixlavik.OffscreenApplicationUi
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit
import ixlavik.withTestContext

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GraphsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun capacitorRegenerationPeaksAtQuarterCapacity() {
        // The values 0..100 stand for levels 0, 10, …, 1000 of the 1000 passed first, and maxBy
        // returns the value with the largest rate, so 25 means level 250, a quarter of 1000.
        assertEquals(25, (0..100).maxBy { rechargeRate(1000.0, 100.0, it * 10.0) })
    }

    @Test
    fun turretHitChanceFallsPastOptimal() {
        // Only the distance changes between the three checks below: full chance at 8 000, exactly
        // half at 15 000 (10 000 plus 5 000) and under a tenth at 20 000; the 1e-9 delta allows
        // for floating-point rounding.
        fun chance(distance: Double) = turretHitChance(distance, 10_000.0, 5_000.0, 0.1, 40_000.0, 125.0, 0.0)
        assertEquals(1.0, chance(8_000.0), 1e-9)
        assertEquals(0.5, chance(15_000.0), 1e-9)
        assertTrue(chance(20_000.0) < 0.1)
        // At no distance, a moving target is hit as a still one
        assertEquals(1.0, turretHitChance(0.0, 10_000.0, 5_000.0, 0.1, 40.0, 125.0, 200.0), 1e-9)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun panePlotsTheFitOrSaysWhatItLacks() = withTestContext(tmp) {
        // lateinit because fit is set inside the also block but is read later, both in the modify
        // lambda and in the UI part.
        lateinit var fit: Fit
        // addFit gives the handle the window is opened with, while engineFitOf gives the fit
        // object that modify changes.
        val handle = with(IxlavikContext.fits) {
            addFit("W", StoredFit(shipType("Rifter").itemId)).also {
                fit = engineFitOf(it)
                // Slot 0 gets an active webifier so the Webification pane has this fit to show.
                modify(fit) { fit.fitModule(moduleType("Stasis Webifier I"), 0).setState(Module.State.ACTIVE) }
            }
        }
        runComposeUiTest {
            setContent { OffscreenApplicationUi { GraphsWindowContent(handle) } }
            onNodeWithText("Webification").performClick()
            onNodeWithText("W").assertExists()
            // A webbing drone webs too
            runBlocking {
                IxlavikContext.fits.modify(fit) {
                    // single() throws unless exactly one module is fitted; setting it to ONLINE
                    // leaves no active webifier, so the next W must come from the active drone
                    // alone.
                    fit.modules.all.single().setState(Module.State.ONLINE)
                    fit.addDroneGroup(droneTypes.first { it.name == "Warrior SW-300" }, 1).setActive(true)
                }
            }
            onNodeWithText("W").assertExists()
            onNodeWithText("Damage").performClick()
            // Even with nothing to plot, the Damage pane must name the fit together with what it
            // lacks.
            onNodeWithText("W: no active weapons").assertExists()
            // A removed fit stays removed on a pane switch
            onNodeWithContentDescription("Close").performClick()
            onNodeWithText("Webification").performClick()
            onNodeWithText("W").assertDoesNotExist()
        }
    }
}

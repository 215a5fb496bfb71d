/*
 * Checks how the effect column computes and formats effect magnitudes. These include compounded
 * percentages, inverted values, ranges and lists, and the texts shown for a tactical mode, an
 * implant and a damage module. Fits come from a private engine with every skill at level 0, so the
 * numbers depend only on the items. cellText renders one composable and captures the string it
 * returns.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest

import eve.data.AttributeModifier.Operation

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.testEveData
import ixlavik.withTestContext

import kotlin.math.exp
import kotlin.math.pow

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

@OptIn(ExperimentalTestApi::class)
class EffectColumnTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The shared test data, loaded once.
     */
    private val data = testEveData

    // No skills, so only the items' own effects apply
    private val engine = FittingEngine(data, { SkillSet(defaultLevel = 0) })

    /**
     * Runs a modification on the private engine and blocks until it returns.
     */
    private fun <R> modify(block: FittingEngine.ModificationScope.() -> R) = runBlocking { engine.modify(block) }

    /**
     * The named modules go into slots 0, 1, 2 and so on, in the order given.
     */
    private fun newFit(ship: String, vararg modules: String) = modify {
        newFit(data.shipType(ship)).also { fit ->
            modules.forEachIndexed { i, module -> fitModule(fit, data.moduleType(module), i) }
        }
    }

    /**
     * Composes the content once, waits for idle and returns the last string it produced.
     */
    private fun cellText(content: @Composable () -> String?): String? {
        var text: String? = null
        runComposeUiTest {
            setContent { text = content() }
            waitForIdle()
        }
        return text
    }

    /**
     * Formats the magnitude as it is and ignores both flags, so the tests see only the sign and
     * percent handling.
     */
    private val absolute = { magnitude: Double, _: Boolean, _: Boolean -> "$magnitude" }

    @Test
    fun percentagesCompoundAndInvert() {
        val rig = "Small Core Defense Field Extender I"
        val fit = newFit("Rifter", rig, rig)
        val effects = fit.modules.all.flatMap { it.appliedEffects }.filter { it.targetProperty == fit.defenses.shield.hp }
        // The second rig's +15% is stacking penalized
        val expected = 100 * (1.15 * (1 + 0.15 * exp(-(1 / 2.67).pow(2))) - 1)
        // Worked: exp(-(1/2.67)^2) ≈ 0.869, so the second rig adds about 13%, and 1.15 × 1.130 − 1
        // ≈ 30.0%.
        assertEquals(expected, cumulativeMagnitude(effects, invertMagnitude = false)!!, 1e-9)
        assertEquals(-expected, cumulativeMagnitude(effects, invertMagnitude = true)!!, 1e-9)
        assertEquals(0.8 / 0.6, 0.8.invert(Operation.POST_DIVIDE), 1e-9)
        assertEquals(90.0, 110.0.invert(Operation.MULTIPLY_PERCENT), 1e-9)
    }

    @Test
    fun rangesAndListsShareTheSignAndThePercentSign() {
        // Multipliers 1.1 and 1.2 give one sign before the range and one percent sign after it.
        assertEquals(
            "+10.0–20.0%",
            effectMagnitudeRangeAsText(1.1, 1.2, Operation.POST_MULTIPLY, isCellDisplay = false, absoluteValue = absolute),
        )
        // In a list only the first value carries the sign and only the last carries the percent
        // sign.
        assertEquals(
            listOf("+5.0", "10", "15%").joinToString(MULTIPLE_VALUES_SEPARATOR),
            effectMagnitudeListAsText(listOf(5.0, 10.0, 15.0), Operation.ADD_PERCENT, isCellDisplay = true, absoluteValue = absolute),
        )
    }

    @Test
    fun tacticalModeShowsItsMainBonus() {
        val jackdaw = newFit("Jackdaw")
        // The defense mode divides the shield resonances by 1.5
        assertEquals("+33%", cellText { displayedTacticalModeEffect(jackdaw, jackdaw.tacticalMode!!)?.text })
    }

    @Test
    fun implantShowsTheValueItChangesOrNotApplicableWithoutItsModules() = withTestContext(tmp) {
        // Runs inside a test context, unlike the other tests here.
        val fit: Fit = modify {
            newFit(data.shipType("Rifter")).also { it.fitImplant(data.implantTypes.first { type -> "AB-602" in type.name }) }
        }
        // With nothing fitted that it affects, the implant shows N/A.
        assertEquals("N/A", cellText { displayedImplantEffect(fit, fit.implants.single())?.text })
        val hacking = modify {
            fitModule(fit, data.moduleType("Data Analyzer I"), 0)
            fit.fitImplant(data.implantTypes.first { "HC-905" in it.name })
        }
        // The analyzer's virus coherence
        assertEquals("+5", cellText { displayedImplantEffect(fit, hacking)?.text })
    }

    @Test
    fun damageUpgradeShowsTheDpsChange() {
        val fit = newFit("Rifter", "Gyrostabilizer I", "200mm AutoCannon I")
        // 1.1 damage and 1 / 0.925 rate of fire
        assertEquals("+19%", cellText { displayedModuleEffect(fit, fit.modules.all.first { it.type.name == "Gyrostabilizer I" })?.text })
    }
}

/*
 * Checks FittingEngine's results against values worked out by hand from the items' attributes.
 * Each test builds or changes fits through modify, which runs the engine's suspending modify block
 * with runBlocking and returns the block's result. Values are then read outside the block. The
 * cases covered are stacking penalties, resonances and EHP, capacitor stability, a hostile web and
 * its removal, and drone groups.
 */
package ixlavik.fitting

import eve.data.Attributes
import eve.data.DamageType
import eve.data.EveData
import eve.data.load

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.exp
import kotlin.math.pow

class FittingEngineTest {
    companion object {
        /**
         * Held in the companion and loaded lazily, so the data loads once on first use and is
         * shared by the new test instance JUnit makes for each test.
         */
        private val data by lazy { EveData.load() }
    }

    // No skills, so the expected values follow from the items' own attributes
    private val engine = FittingEngine(data, { SkillSet(defaultLevel = 0) })
    private val active = Module.State.ACTIVE

    /**
     * Returning the block's result lets tests take out the fit or module they built for later
     * checks.
     */
    private fun <R> modify(block: FittingEngine.ModificationScope.() -> R) = runBlocking { engine.modify(block) }

    @Test
    fun stackingPenaltyWeighsTheNthBonus() {
        val gyro = data.moduleType("Gyrostabilizer I")
        val cannon = data.moduleType("200mm AutoCannon I")
        val turret = modify {
            newFit(data.shipType("Rifter")).let { fit ->
                repeat(3) { fitModule(fit, gyro, it) }
                fitModule(fit, cannon, 0)
            }
        }
        val bonus = gyro.attributeValue(Attributes.damageMultiplier) - 1
        // The nth gyro's bonus is weighted by exp(-(n/2.67)²): the weights are 1 for n=0, about
        // 0.869 for n=1 and about 0.571 for n=2, and each weighted bonus multiplies the cannon's
        // base multiplier.
        val expected = (0..2).fold(cannon.attributeValue(Attributes.damageMultiplier)) { value, n ->
            value * (1 + bonus * exp(-(n / 2.67).pow(2)))
        }
        assertEquals(expected, turret.damageMultiplier!!.value, 1e-9)
    }

    @Test
    fun ehpFollowsResonancesAndDamagePattern() {
        val damageControl = data.moduleType("Damage Control I")
        val fit = modify { newFit(data.shipType("Caracal")) }
        val shield = fit.defenses.shield
        val shipResonance = shield.resonances[DamageType.EM].value
        // The resist factor is 1 over the mean of the four resonances; for example, resonances 1,
        // 0.8, 0.6 and 0.5 have a mean of 0.725, giving about 1.379. EHP is then each layer's HP
        // times its factor, summed.
        assertEquals(1 / shield.resonances.values.map { it.value }.average(), shield.resistFactor, 1e-9)
        assertEquals(fit.defenses.all.sumOf { it.hp.value * it.resistFactor }, fit.defenses.ehp, 1e-6)

        modify {
            // The module must be active for its resonance bonus to apply.
            fitModule(fit, damageControl, 0).setState(active)
            fit.addDamageEffect(DamageType.EM, 100.0)
        }
        val resonance = shipResonance * damageControl.attributeValue(Attributes.shieldEmDamageResonance)
        assertEquals(resonance, shield.resonances[DamageType.EM].value, 1e-9)
        // With a damage pattern of EM only, the factor is taken from the EM resonance alone, so
        // the shield's EHP becomes HP divided by that resonance.
        assertEquals(resistFactor(resonance), shield.resistFactor, 1e-9)
        assertEquals(shield.hp.value / resonance, shield.ehp, 1e-6)
    }

    @Test
    fun capacitorIsStableUnderLightDrainOnly() {
        val neut = data.moduleType("Small Energy Neutralizer I")
        val fit = modify { newFit(data.shipType("Caracal")).also { fitModule(it, neut, 0).setState(active) } }
        val stability = fit.capacitor.stability
        assertTrue(stability is CapacitorStability.Stable)
        // The expected drain is capacitor need per second, with duration taken in milliseconds,
        // hence the factor of 1000.
        assertEquals(neut.capacitorNeed * 1000 / neut.attributeValue(Attributes.duration), stability.capDrain, 1e-9)

        // Four more neutralizers in slots 1 to 4 make five active ones, which must tip the
        // capacitor into Unstable.
        modify { (1..4).forEach { fitModule(fit, neut, it).setState(active) } }
        assertTrue(fit.capacitor.stability is CapacitorStability.Unstable)
    }

    @Test
    fun hostileWebSlowsTargetUntilItsFitIsRemoved() {
        val webType = data.moduleType("Stasis Webifier I")
        val target = modify { newFit(data.shipType("Rifter")) }
        val velocity = target.mobility.maxVelocity.value
        val attacker = modify { newFit(data.shipType("Caracal")) }
        lateinit var web: Module
        val effect = modify {
            web = fitModule(attacker, webType, 0).apply { setState(active) }
            target.addHostileEffect(attacker)
        }
        // speedFactor is a percentage applied as 1 + factor/100, so a factor of -50 would halve
        // the velocity.
        val slowed = velocity * (1 + webType.attributeValue(Attributes.speedFactor) / 100)
        assertEquals(slowed, target.mobility.maxVelocity.value, 1e-9)
        // The web's single applied effect links the hostile effect returned by addHostileEffect to
        // the target's max velocity property.
        val applied = web.appliedEffects.single()
        assertSame(effect, applied.contextEffect)
        assertSame(target.mobility.maxVelocity, applied.targetProperty)

        // Removing the attacker returns the fits it affected, here only the target. The target's
        // velocity must then come back exactly, with a delta of 0.
        assertEquals(listOf(target), modify { remove(attacker) })
        assertTrue(target.hostileEffects.isEmpty())
        assertEquals(velocity, target.mobility.maxVelocity.value, 0.0)
        assertTrue(web.appliedEffects.isEmpty())
    }

    @Test
    fun eachDroneOfARemoteGroupAppliesWithTheStackingPenalty() {
        val webDrone = data.droneTypes.first { it.name == "Warrior SW-300" }
        val target = modify { newFit(data.shipType("Rifter")) }
        val velocity = target.mobility.maxVelocity.value
        modify { target.addDroneEffect(webDrone, 2) }
        val bonus = webDrone.attributeValue(Attributes.speedFactor) / 100
        // The two drones of one group stack like modules: the first gives the full bonus and the
        // second is weighted by exp(-(1/2.67)²), about 0.869.
        assertEquals(velocity * (1 + bonus) * (1 + bonus * exp(-(1 / 2.67).pow(2))), target.mobility.maxVelocity.value, 1e-9)
    }
}

/*
 * Builds the effect sources that show which ship, module or charge property each tactical-mode
 * effect changes. Every source pairs a description with a lookup. The lookup gets the Fit as
 * receiver and the set of affected properties, and returns the property to show or null; a null
 * result shows the missing text. The private helpers build on each other: source wraps
 * AppliedEffectSource with the number formatter, modules and charges add a fallback label and
 * delegate to CommonEffectSources, and smallTurrets and missiles compose their texts from their
 * arguments. Several public names are aliases of one object, so they display identically.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.Attributes
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense
import ixlavik.fitting.Module

/** The tactical modes' effects on ship, module and charge properties; all relative (modes divide). */
internal object TacticalModeEffectSources {
    /**
     * Appends " resistances" to the layer names, e.g. "shield and armor resistances"; the lambda
     * picks which ItemDefense the source reads.
     */
    private fun resistances(layers: String, defense: Fit.() -> ItemDefense) =
        MultipleResistancesEffectSource("$layers resistances", defense, displayAllValuesInCell = false)

    /**
     * The lookup runs with the Fit as receiver and is given the affected properties; missingText
     * defaults to null, and the ship-property sources below pass none.
     */
    private fun source(description: String, missingText: String? = null, property: Fit.(Set<AttributeProperty<*>>) -> AttributeProperty<*>?) =
        AppliedEffectSource(description, property, Formatters.number, missingText)

    /**
     * Hands the fit, the affected set and the per-module getter to
     * CommonEffectSources.anyAffectedModuleProperty; noModulesLabel becomes the missing text.
     */
    private fun modules(description: String, noModulesLabel: String, property: (Module) -> Any?) =
        source(description, noModulesLabel) { CommonEffectSources.anyAffectedModuleProperty(this, it, property) }

    /**
     * Example: ("energy", "optimal range") gives "small energy turret optimal range" and "No small
     * energy turrets fitted".
     */
    private fun smallTurrets(kind: String, property: String, getter: (Module) -> Any?) =
        modules("small $kind turret $property", "No small $kind turrets fitted", getter)

    /**
     * Charge counterpart of modules, delegating to CommonEffectSources.anyAffectedChargeProperty.
     */
    private fun charges(description: String, noChargesLabel: String, property: (Charge) -> Any?) =
        source(description, noChargesLabel) { CommonEffectSources.anyAffectedChargeProperty(this, it, property) }

    /**
     * The getter yields a charge's missileVelocity only if its type requires skill skillId, else
     * null, so charges under other skills are passed over; e.g. ("rocket", 3320) gives "rocket
     * velocity" and "No rockets fitted".
     */
    private fun missiles(kind: String, skillId: Int) =
        charges("$kind velocity", "No ${kind}s fitted") { it.missileVelocity.takeIf { _ -> it.type.isSkillRequired(skillId) } }

    val SHIELD_RESISTANCE_BONUS_PROPERTY = resistances("shield") { defenses.shield }
    val ARMOR_RESISTANCE_BONUS_PROPERTY = resistances("armor") { defenses.armor }

    // Both layers get the same bonus, so one of them shows it
    val SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY = resistances("shield and armor") { defenses.shield }
    val ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY = resistances("armor and hull") { defenses.armor }

    val SIGNATURE_RADIUS_BONUS_PROPERTY = source("signature radius") { mobility.signatureRadius }
    val MAX_VELOCITY_BONUS_PROPERTY = source("maximum velocity") { mobility.maxVelocity }
    val INERTIA_MODIFIER_BONUS_PROPERTY = source("inertia modifier") { mobility.agility }
    /**
     * An alias: the very same object as INERTIA_MODIFIER_BONUS_PROPERTY.
     */
    val ANHINGA_SHIP_INERTIA_BONUS_PROPERTY = INERTIA_MODIFIER_BONUS_PROPERTY
    val TARGETING_RANGE_BONUS_PROPERTY = source("targeting range") { targeting.range }
    /**
     * Only the strength for the ship's current sensor type is looked up.
     */
    val SENSOR_STRENGTH_BONUS_PROPERTY = source("sensor strength") { targeting.sensorStrength[targeting.sensorType] }
    /**
     * Read as a property of the ship item's shieldRechargeRate attribute rather than from a stats
     * object.
     */
    val SHIELD_RECHARGE_TIME_BONUS_PROPERTY = source("shield recharge time") { ship.property(Attributes.shieldRechargeRate) }

    // The EWAR "resistances" multiply the strength of EWAR on the ship
    val EWAR_RESISTANCE_BONUS_PROPERTY = source("strength of EWAR on the ship") { keys ->
        keys.firstOrNull { (it.item == ship) && (it.attribute.id in EWAR_RESISTANCE_ATTRIBUTE_IDS) }
    }

    val AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY =
        modules("afterburner and microwarpdrive speed boost", "No propulsion modules fitted", RapidDeploymentSpeedFactorRef)
    /**
     * Same getter as the afterburner-and-microwarpdrive source above; only the description and
     * missing text differ.
     */
    val MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY = modules("microwarpdrive speed boost", NO_MWD, RapidDeploymentSpeedFactorRef)
    val MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY = modules("microwarpdrive signature bloom", NO_MWD, Module::signatureRadiusBonus)
    /**
     * capacitorNeedProperty is shared by the three capacitor-need sources.
     */
    val MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY = modules("microwarpdrive capacitor need", NO_MWD, capacitorNeedProperty)

    val REMOTE_SHIELD_BOOSTER_AMOUNT_BONUS_PROPERTY = modules("remote shield booster amount", NO_RSB, ShieldHpBoostedRef)
    val REMOTE_SHIELD_BOOSTER_CAPACITOR_NEED_BONUS_PROPERTY =
        modules("remote shield booster capacitor need", NO_RSB, capacitorNeedProperty)
    val REMOTE_ARMOR_REPAIRER_AMOUNT_BONUS_PROPERTY = modules("remote armor repairer amount", NO_RAR, UnchargedArmorHpRepairedRef)
    val REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED_BONUS_PROPERTY =
        modules("remote armor repairer capacitor need", NO_RAR, capacitorNeedProperty)
    val ARMOR_REPAIRER_DURATION_BONUS_PROPERTY = modules("armor repairer duration", "No armor repairers fitted", filteredModuleDurationProperty)

    val SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY = smallTurrets("projectile", "damage", Module::damageMultiplier)
    val SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY = smallTurrets("projectile", "tracking", moduleTrackingSpeed)
    val SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY = smallTurrets("energy", "damage", Module::damageMultiplier)
    val SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY = smallTurrets("energy", "optimal range", optimalRangeProperty)
    val SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY = smallTurrets("hybrid", "damage", Module::damageMultiplier)
    val SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY = smallTurrets("hybrid", "optimal range", optimalRangeProperty)

    val ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY = modules("missile launcher cycle time", "No missile launchers fitted", dpsDurationProperty)
    val ANHINGA_MJD_REACTIVATION_DELAY_BONUS_PROPERTY = modules("micro jump drive reactivation delay", "No micro jump drives fitted") {
        it.property(Attributes.moduleReactivationDelay)
    }

    val ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY = CommonEffectSources.missileDamage("rocket and light missile damage", NO_LIGHT)
    val ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY = charges("rocket and light missile velocity", NO_LIGHT, MissileVelocityGetter)
    val SKUA_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY = missiles("light missile", 3321)
    val SKUA_ROCKET_VELOCITY_BONUS_PROPERTY = missiles("rocket", 3320)
    val ANHINGA_MISSILE_VELOCITY_BONUS_PROPERTY = charges("missile velocity", NO_MISSILES, MissileVelocityGetter)
    /**
     * Penalty and bonus names share one object, so both show the same property.
     */
    val ANHINGA_MISSILE_VELOCITY_PENALTY_PROPERTY = ANHINGA_MISSILE_VELOCITY_BONUS_PROPERTY
    val ANHINGA_MISSILE_FLIGHT_TIME_BONUS_PROPERTY = charges("missile flight time", NO_MISSILES, MissileFlightTimeRef)
    val ANHINGA_MISSILE_FLIGHT_TIME_PENALTY_PROPERTY = ANHINGA_MISSILE_FLIGHT_TIME_BONUS_PROPERTY
}

/**
 * An inclusive range of three attribute ids; the EWAR source shows the first affected ship
 * property whose attribute id falls in it.
 */
private val EWAR_RESISTANCE_ATTRIBUTE_IDS = 2112..2114
private const val NO_MWD = "No microwarpdrives fitted"
private const val NO_RSB = "No remote shield boosters fitted"
private const val NO_RAR = "No remote armor repairers fitted"
private const val NO_LIGHT = "No rockets or light missiles fitted"
private const val NO_MISSILES = "No missiles fitted"

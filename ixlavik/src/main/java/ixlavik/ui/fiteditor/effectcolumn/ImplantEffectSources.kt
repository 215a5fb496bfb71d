/*
 * Builds, as fields of one object, named sources that pick out certain fitted modules or charges
 * and read one value from them, each with a display name and a text for a fit that has none of
 * them. Most come from CommonEffectSources factories. The filtered factories take a predicate over
 * EveData and a ModuleType, which selects modules either by a required skill id or by whether the
 * type's effects contain an effect looked up by id. The rest go through
 * AppliedEffectSource.fromOptionalProperty, with a getter that reads one property from any
 * affected charge or module and a formatter for its unmodified value. Every field is a val and the
 * object holds no mutable state.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.asDistance
import eve.data.asPercentage
import eve.data.asSpeed
import ixlavik.fitting.Charge
import ixlavik.fitting.Module

internal object ImplantEffectSources {

  /**
   * The filter ignores its EveData argument, since the choice rests only on whether the module
   * type requires the skill constant defined at the end of the file.
   */
  val PROPULSION_JAMMING_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
      "capacitor need of propulsion jamming modules",
      "No propulsion jamming modules fitted"
  ) { _, moduleType -> moduleType.isSkillRequired(SKILL_PROPULSION_JAMMING) }

  val SENSOR_LINKING_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
      "capacitor need of sensor linking modules",
      "No sensor linking modules fitted"
  ) { _, moduleType -> moduleType.isSkillRequired(SKILL_SENSOR_LINKING) }

  val TARGET_PAINTING_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
      "capacitor need of target painting modules",
      "No target painting modules fitted"
  ) { _, moduleType -> moduleType.isSkillRequired(SKILL_TARGET_PAINTING) }

  val WEAPON_DISRUPTION_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
      "capacitor need of weapon disruption modules",
      "No weapon disruption modules fitted"
  ) { _, moduleType -> moduleType.isSkillRequired(SKILL_WEAPON_DISRUPTION) }

  val ENERGY_GRID_UPGRADES_CPU_NEED = CommonEffectSources.cpuNeed(
      "cpu need of energy grid upgrades modules",
      "No energy grid upgrades modules fitted"
  )

  /**
   * Each time the filter runs, it looks up the effect through eveData and keeps a module type only
   * if its own effects list contains that effect.
   */
  val SMARTBOMB_DURATION = CommonEffectSources.filteredModuleDuration(
      "smartbomb duration",
      noModulesLabel = "No smartbombs fitted"
  ) { eveData, moduleType -> moduleType.effects.contains(eveData.effectById(6731)) }

  /**
   * Turret damage sources take only a name; their no-modules label is made from it.
   */
  val SMALL_PROJECTILE_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("small projectile weapon")

  val SMALL_ENERGY_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("small energy weapon")

  val SMALL_HYBRID_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("small hybrid weapon")

  val MEDIUM_PROJECTILE_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("medium projectile weapon")

  val MEDIUM_ENERGY_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("medium energy weapon")

  val MEDIUM_HYBRID_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("medium hybrid weapon")

  val LARGE_PROJECTILE_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("large projectile weapon")

  val LARGE_ENERGY_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("large energy weapon")

  val LARGE_HYBRID_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("large hybrid weapon")

  /**
   * Unlike the turret sources, missile damage sources are given both the display name and the
   * no-modules text.
   */
  val XL_TORPEDO_DAMAGE = CommonEffectSources.missileDamage("XL torpedo volley damage", "No XL torpedoes fitted")
  val CRUISE_MISSILE_DAMAGE = CommonEffectSources.missileDamage("cruise missile volley damage", "No cruise missiles fitted")
  val TORPEDO_DAMAGE = CommonEffectSources.missileDamage("torpedo volley damage", "No torpedoes fitted")
  val HEAVY_ASSAULT_MISSILE_DAMAGE = CommonEffectSources.missileDamage("heavy assault missile volley damage", "No heavy assault missiles fitted")
  val HEAVY_MISSILE_DAMAGE = CommonEffectSources.missileDamage("heavy missile volley damage", "No heavy missiles fitted")
  val LIGHT_MISSILE_DAMAGE = CommonEffectSources.missileDamage("light missile volley damage", "No light missiles fitted")
  val ROCKET_DAMAGE = CommonEffectSources.missileDamage("rocket volley damage", "No rockets fitted")

  /**
   * The getter passes the fit, the set of affected properties and the property to read to
   * anyAffectedChargeProperty. Here the value is a charge's missile velocity, formatted as a speed
   * with the caller's sign choice passed on.
   */
  val DEFENDER_MISSILE_VELOCITY = AppliedEffectSource.fromOptionalProperty(
      propertyGetter = { fit, affectedProperties ->
        CommonEffectSources.anyAffectedChargeProperty(fit, affectedProperties, Charge::missileVelocity)
      },
      name = "defender missile velocity",
      unmodifiedFormatter = { value, withSign -> asSpeed(value, withSign = withSign) },
      noModulesLabel = "No defender missiles fitted"
  )

  /**
   * Same charge-based pattern, but the value is explosion radius, so it is formatted as a
   * distance.
   */
  val AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS = AppliedEffectSource.fromOptionalProperty(
      propertyGetter = { fit, affectedProperties ->
        CommonEffectSources.anyAffectedChargeProperty(fit, affectedProperties, Charge::missileExplosionRadius)
      },
      name = "auto-targeting missile explosion radius",
      unmodifiedFormatter = { value, withSign -> asDistance(value, withSign = withSign) },
      noModulesLabel = "No auto-targeting missiles fitted"
  )

  /**
   * This reads from modules rather than charges and passes no module filter, while the analyzer
   * and command burst sources below pass one before the property.
   */
  val PROPMOD_SPEED_FACTOR_BONUS = AppliedEffectSource.fromOptionalProperty(
      propertyGetter = { fit, affectedProperties ->
        CommonEffectSources.anyAffectedModuleProperty(fit, affectedProperties, Module::speedFactorBonus)
      },
      name = "propulsion module speed factor",
      unmodifiedFormatter = { value, withSign -> asSpeed(value, withSign = withSign) },
      noModulesLabel = "No propulsion modules fitted"
  )

  /**
   * This uses the same skill predicate and the same no-modules text as AFTERBURNER_CAPACITOR_NEED,
   * so the two sources select the same modules.
   */
  val AFTERBURNER_DURATION = CommonEffectSources.filteredModuleDuration(
      "afterburner duration",
      noModulesLabel = "No afterburner fitted"
  ) { _, moduleType -> moduleType.isSkillRequired(SKILL_TYPE_AFTERBURNER) }

  val AFTERBURNER_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
      "capacitor need of afterburners",
      "No afterburner fitted"
  ) { _, moduleType -> moduleType.isSkillRequired(SKILL_TYPE_AFTERBURNER) }

  val MICROWARPDRIVE_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
      "capacitor need of microwarpdrives",
      "No microwarpdrives fitted"
  ) { _, moduleType -> moduleType.isSkillRequired(SKILL_TYPE_MICROWARPDRIVE) }

  val SALVAGER_CYCLE_DURATION = CommonEffectSources.filteredModuleDuration(
      "cycle time of salvagers",
      noModulesLabel = "No salvagers fitted"
  ) { eveData, moduleType -> moduleType.effects.contains(eveData.effectById(6436)) }

  val DATA_AND_RELIC_ANALYZER_CYCLE_DURATION = CommonEffectSources.filteredModuleDuration(
      "cycle time of data/relic analyzers",
      noModulesLabel = "No data/relic analyzers fitted"
  ) { eveData, moduleType -> moduleType.effects.contains(eveData.effectById(5887)) }

  /**
   * The module is picked by its own effect id, separate from the id that the analyzer cycle-time
   * source uses, and the value read is its virus coherence.
   */
  val DATA_AND_RELIC_ANALYZER_VIRUS_COHERENCE = AppliedEffectSource.fromOptionalProperty(
      propertyGetter = { fit, affectedProperties ->
        CommonEffectSources.anyAffectedModuleProperty(fit, affectedProperties, { eveData, moduleType ->
          moduleType.effects.contains(eveData.effectById(3280))
        }, moduleVirusCoherence)
      },
      name = "data/relic analyzer virus coherence",
      unmodifiedFormatter = Formatters.number,
      noModulesLabel = "No data/relic analyzers fitted"
  )

  /**
   * A module counts if it requires either of the two skills; requiring both still matches, because
   * the two checks are joined with ||.
   */
  val SHIELD_EMISSION_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
      "capacitor need of remote shield boosters",
      "No remote shield boosters fitted"
  ) { _, moduleType -> moduleType.isSkillRequired(SKILL_TYPE_SHIELD_EMISSION) || moduleType.isSkillRequired(SKILL_MEDIUM_REMOTE_SHIELD) }

  /**
   * The four command burst sources differ only in their name and the effect id their filter checks
   * for.
   */
  val MINDLINK_SHIELD_BONUS = mindlinkBonus(
      name = "shield",
      moduleFilter = { eveData, moduleType -> moduleType.effects.contains(eveData.effectById(6503)) }
  )

  val MINDLINK_ARMOR_BONUS = mindlinkBonus(
      name = "armor",
      moduleFilter = { eveData, moduleType -> moduleType.effects.contains(eveData.effectById(6504)) }
  )

  val MINDLINK_SKIRMISH_BONUS = mindlinkBonus(
      name = "skirmish",
      moduleFilter = { eveData, moduleType -> moduleType.effects.contains(eveData.effectById(6505)) }
  )

  val MINDLINK_INFORMATION_BONUS = mindlinkBonus(
      name = "information",
      moduleFilter = { eveData, moduleType -> moduleType.effects.contains(eveData.effectById(6506)) }
  )

  /**
   * The name is used in both labels. For example, "armor" gives "armor burst effect strength &
   * duration" and "No armor command bursts fitted". The value read is the module's buffDuration,
   * shown as a percentage through asPercentage with 1 and the caller's sign flag.
   */
  private fun mindlinkBonus(
      name: String,
      moduleFilter: (EveData, ModuleType) -> Boolean
  ) = AppliedEffectSource.fromOptionalProperty(
      propertyGetter = { fit, affectedProperties ->
        CommonEffectSources.anyAffectedModuleProperty(fit, affectedProperties, moduleFilter, Module::buffDuration)
      },
      name = "$name burst effect strength & duration",
      unmodifiedFormatter = { it, withSign -> asPercentage(it, 1, withSign) },
      noModulesLabel = "No $name command bursts fitted"
  )

}

/**
 * These top-level constants are private, so they are visible only in this file, where the skill
 * filters above compare module types against them.
 */
private const val SKILL_TYPE_AFTERBURNER = 3450
private const val SKILL_TYPE_MICROWARPDRIVE = 3454
private const val SKILL_PROPULSION_JAMMING = 3435
private const val SKILL_SENSOR_LINKING = 3433
private const val SKILL_TARGET_PAINTING = 19921
private const val SKILL_WEAPON_DISRUPTION = 3434
private const val SKILL_TYPE_SHIELD_EMISSION = 3422
private const val SKILL_MEDIUM_REMOTE_SHIELD = 24571

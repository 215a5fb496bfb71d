/*
 * Picks which tactical mode property sources describe a mode's effect in the fit editor's effect
 * column, first by the fitted ship's hull and then by the mode's kind. The ship type comes from
 * the fit and the kind comes from the mode. Together they select one fixed list of
 * TacticalModeEffectSources constants. That list is passed to withMergedMainSource, inside a block
 * whose receiver is a TacticalModeInfo built from the same fit and mode. Hulls that match none of
 * the six type checks yield null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.TacticalModeType.Kind
import eve.data.typeid.isAnhinga
import eve.data.typeid.isConfessor
import eve.data.typeid.isHecate
import eve.data.typeid.isJackdaw
import eve.data.typeid.isSkua
import eve.data.typeid.isSvipul
import ixlavik.fitting.Fit
import ixlavik.fitting.TacticalMode
import ixlavik.ui.widgets.TextAndTooltip

@Composable
fun displayedTacticalModeEffect(fit: Fit, tacticalMode: TacticalMode): TextAndTooltip? {
    // Only the ship's type is read here; the isX predicates below test it.
    val ship = fit.ship.type
    // The kind picks the branch inside whichever hull branch matches, so each hull has exactly one
    // source list per kind.
    val kind = tacticalMode.type.kind
    // This is built once and becomes the implicit receiver of the block below, which is where
    // every withMergedMainSource call is made.
    val tacticalModeInfo = TacticalModeInfo(fit, tacticalMode)
    // with returns the value of its block, so the result of the when below is this function's
    // result.
    return with(tacticalModeInfo) {
        // The hull checks run top to bottom and the first true one wins. A type that matches none
        // of them reaches else and gives null.
        when {
            // Each inner when is used as a value and has no else, so Kotlin requires it to cover
            // every Kind. Adding a new Kind will not compile until every hull lists sources for
            // it.
            isJackdaw(ship) -> when (kind) {
                Kind.DEFENSE -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.SHIELD_RESISTANCE_BONUS_PROPERTY,
                        TacticalModeEffectSources.SIGNATURE_RADIUS_BONUS_PROPERTY
                    )
                }
                // The sharpshooter lists of the first five hulls all end with the same sensor
                // strength, targeting range and EWAR resistance sources, preceded by that hull's
                // weapon bonuses.
                Kind.SHARPSHOOTER -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY,
                        TacticalModeEffectSources.SENSOR_STRENGTH_BONUS_PROPERTY,
                        TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.EWAR_RESISTANCE_BONUS_PROPERTY
                    )
                }
                // Jackdaw is the only hull here whose propulsion list uses the plain max velocity
                // source. Svipul, Confessor and Skua use the afterburner and microwarpdrive speed
                // boost source instead.
                Kind.PROPULSION -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.MAX_VELOCITY_BONUS_PROPERTY,
                        TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY
                    )
                }
            }
            // Svipul's defense list uses one combined shield and armor resistance source, followed
            // by microwarpdrive signature radius and two remote shield booster sources.
            isSvipul(ship) -> when (kind) {
                Kind.DEFENSE -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY,
                        TacticalModeEffectSources.MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY,
                        TacticalModeEffectSources.REMOTE_SHIELD_BOOSTER_AMOUNT_BONUS_PROPERTY,
                        TacticalModeEffectSources.REMOTE_SHIELD_BOOSTER_CAPACITOR_NEED_BONUS_PROPERTY
                    )
                }
                Kind.SHARPSHOOTER -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY,
                        TacticalModeEffectSources.SENSOR_STRENGTH_BONUS_PROPERTY,
                        TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.EWAR_RESISTANCE_BONUS_PROPERTY
                    )
                }
                Kind.PROPULSION -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
                        TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY
                    )
                }
            }
            // Confessor has the same shape as Svipul, with armor and remote armor repairer sources
            // in place of the shield ones, and it uses the general signature radius source.
            isConfessor(ship) -> when (kind) {
                Kind.DEFENSE -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.ARMOR_RESISTANCE_BONUS_PROPERTY,
                        TacticalModeEffectSources.SIGNATURE_RADIUS_BONUS_PROPERTY,
                        TacticalModeEffectSources.REMOTE_ARMOR_REPAIRER_AMOUNT_BONUS_PROPERTY,
                        TacticalModeEffectSources.REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED_BONUS_PROPERTY
                    )
                }
                Kind.SHARPSHOOTER -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.SENSOR_STRENGTH_BONUS_PROPERTY,
                        TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.EWAR_RESISTANCE_BONUS_PROPERTY
                    )
                }
                Kind.PROPULSION -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
                        TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY
                    )
                }
            }
            // Hecate's defense list has only two entries: the armor and hull resistance source and
            // the armor repairer duration source.
            isHecate(ship) -> when (kind) {
                Kind.DEFENSE -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY,
                        TacticalModeEffectSources.ARMOR_REPAIRER_DURATION_BONUS_PROPERTY
                    )
                }
                Kind.SHARPSHOOTER -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.SENSOR_STRENGTH_BONUS_PROPERTY,
                        TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.EWAR_RESISTANCE_BONUS_PROPERTY
                    )
                }
                // Hecate's propulsion list uses microwarpdrive-only speed and capacitor need
                // sources, plus the shared inertia modifier source, for three entries.
                Kind.PROPULSION -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
                        TacticalModeEffectSources.MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY,
                        TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY
                    )
                }
            }
            // Skua's defense list is Jackdaw's two sources plus shield recharge time.
            isSkua(ship) -> when (kind) {
                Kind.DEFENSE -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.SHIELD_RESISTANCE_BONUS_PROPERTY,
                        TacticalModeEffectSources.SIGNATURE_RADIUS_BONUS_PROPERTY,
                        TacticalModeEffectSources.SHIELD_RECHARGE_TIME_BONUS_PROPERTY
                    )
                }
                // Skua splits missile velocity into separate light missile and rocket sources, so
                // its sharpshooter list has six entries where Jackdaw's has five.
                Kind.SHARPSHOOTER -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.SKUA_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY,
                        TacticalModeEffectSources.SKUA_ROCKET_VELOCITY_BONUS_PROPERTY,
                        TacticalModeEffectSources.SENSOR_STRENGTH_BONUS_PROPERTY,
                        TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
                        TacticalModeEffectSources.EWAR_RESISTANCE_BONUS_PROPERTY
                    )
                }
                Kind.PROPULSION -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
                        TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY
                    )
                }
            }
            // Anhinga uses mostly Anhinga-specific sources, and every one of its modes starts with
            // the launcher ROF bonus source. Its defense list ends with the shared targeting range
            // source.
            isAnhinga(ship) -> when (kind) {
                Kind.DEFENSE -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY,
                        TacticalModeEffectSources.ANHINGA_MISSILE_VELOCITY_PENALTY_PROPERTY,
                        TacticalModeEffectSources.ANHINGA_MISSILE_FLIGHT_TIME_BONUS_PROPERTY,
                        TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY
                    )
                }
                // Sharpshooter pairs the ROF source with a flight time penalty, while defense
                // pairs it with a velocity penalty and a flight time bonus.
                Kind.SHARPSHOOTER -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY,
                        TacticalModeEffectSources.ANHINGA_MISSILE_FLIGHT_TIME_PENALTY_PROPERTY
                    )
                }
                // Propulsion adds missile velocity, MJD reactivation delay and ship inertia
                // sources. The ship inertia source is Anhinga-specific and differs from the
                // INERTIA_MODIFIER source used by the other hulls.
                Kind.PROPULSION -> {
                    withMergedMainSource(
                        TacticalModeEffectSources.ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY,
                        TacticalModeEffectSources.ANHINGA_MISSILE_VELOCITY_BONUS_PROPERTY,
                        TacticalModeEffectSources.ANHINGA_MJD_REACTIVATION_DELAY_BONUS_PROPERTY,
                        TacticalModeEffectSources.ANHINGA_SHIP_INERTIA_BONUS_PROPERTY
                    )
                }
            }
            else -> null
        }
    }
}

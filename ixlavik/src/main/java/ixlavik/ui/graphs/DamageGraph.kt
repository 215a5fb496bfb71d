/*
 * Graphs a fit's damage per second over distance against a target set by signature radius and
 * transversal speed. DamageTarget keeps both as Compose state in the window's shared map, so edits
 * redraw the graph and survive pane switches. damageCurve adds, at each distance, each active
 * turret's DPS scaled by hit chance, each active launcher's DPS scaled by explosion application
 * within missile reach, and the drones' full DPS within control range.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import compose.widgets.GridScope

import eve.data.Attributes
import eve.data.asDps

import ixlavik.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.dpsPattern
import ixlavik.fitting.isLauncher
import ixlavik.fitting.isTurret

/** The damage graph's target; [maxVelocity] is taken as its speed across the line of fire. */
class DamageTarget : GraphSource {
    var signatureRadius by mutableStateOf(125.0)
    var maxVelocity by mutableStateOf(200.0)
}

/**
 * Signature radius takes only positive values (NumberField's default); velocity also accepts 0, a
 * still target.
 */
@Composable
fun GridScope.GridRowScope.DamageTargetRowInfoCells(target: DamageTarget, firstInfoColumnIndex: Int) {
    cell(firstInfoColumnIndex) { NumberField(target.signatureRadius) { target.signatureRadius = it } }
    cell(firstInfoColumnIndex + 1) { NumberField(target.maxVelocity, takes = { it >= 0 }) { target.maxVelocity = it } }
}

@Composable
internal fun DamageGraphPane(fit: FitHandle) = with(ComposableSingletonsDamageGraphKt) {
    // Keyed by the class, so every damage pane in the window edits the same target.
    val target = rememberInWindow(DamageTarget::class) { DamageTarget() }
    val labels = listOf(signatureRadiusLabelLambda, maxVelocityLabelLambda)
    GraphPane(fit, labels, emptyRowLambda, target, targetRowInfoLambda) { fits, modifier ->
        LineGraph(fits, distanceFormat, { it.asDps() }, "no active weapons", modifier) { it.damageCurve(target) }
    }
}

/** The damage per second of the fit's active weapons and drones on [target], by distance. */
private fun Fit.damageCurve(target: DamageTarget): Curve? {
    // Only enabled turrets and launchers at ACTIVE state or higher count.
    val weapons = modules.all.filter { it.enabled && (it.state >= Module.State.ACTIVE) && (it.type.isTurret || it.type.isLauncher) }
    val droneDps = firepower.droneDpsPattern.totalDamage
    // Drones dealing no damage get no range, so they neither widen the x axis nor add DPS.
    val droneRange = if (droneDps > 0) drones.controlRange.value else 0.0
    if (weapons.isEmpty() && (droneDps == 0.0)) return null
    // Turret reach is optimal plus 2.5 falloffs; missile reach is the charge's velocity times its
    // explosion delay in ms, e.g. 3000 m/s × 5000 ms / 1000 = 15000 m, and 0 without a charge.
    fun Module.range() = if (type.isTurret) (optimalRange?.value ?: 0.0) + 2.5 * (falloffRange?.value ?: 0.0)
    else loadedCharge?.run { attributeValue(Attributes.maxVelocity) * attributeValue(Attributes.explosionDelay) / 1000 } ?: 0.0
    // The x axis runs 10% past the farthest reach, e.g. to 16500 m for a 15000 m missile.
    return Curve(maxOf(weapons.maxOfOrNull { it.range() } ?: 0.0, droneRange) * 1.1) { d ->
        weapons.sumOf { m ->
            val charge = m.loadedCharge
            m.dpsPattern.totalDamage * when {
                m.type.isTurret -> turretDamageFactor(
                    turretHitChance(
                        distance = d,
                        optimal = m.optimalRange?.value ?: 0.0,
                        falloff = m.falloffRange?.value ?: 0.0,
                        tracking = m.trackingSpeed?.value ?: 0.0,
                        signatureResolution = m.attributeValue(Attributes.optimalSigRadius),
                        signatureRadius = target.signatureRadius,
                        velocity = target.maxVelocity,
                    )
                )
                (charge == null) || (d > m.range()) -> 0.0
                else -> missileDamageFactor(
                    explosionRadius = charge.attributeValue(Attributes.aoeCloudSize),
                    explosionVelocity = charge.attributeValue(Attributes.aoeVelocity),
                    damageReductionFactor = charge.attributeValue(Attributes.aoeDamageReductionFactor),
                    signatureRadius = target.signatureRadius,
                    velocity = target.maxVelocity,
                )
            }
        } + if (d <= droneRange) droneDps else 0.0
    }
}

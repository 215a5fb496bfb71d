/*
 * Graphs the capacitor's level over time, and the regeneration rate of capacitor or shield by
 * level. pool turns a capacity and a recharge time in ms into a (capacity, seconds) pair, or null
 * when either is zero, so such fits show the missing text. The level graph runs over the recharge
 * time, the regeneration graphs over the capacity.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import eve.data.Attributes
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond

import ixlavik.FitHandle
import ixlavik.fitting.Fit

/** The capacity and recharge time in s; null if there's no capacitor (or shield). */
private fun pool(capacity: Double, rechargeMillis: Double) =
    (capacity to rechargeMillis / 1000).takeIf { it.first * it.second > 0 }

/**
 * rechargeTime is in ms: capacity 1000 over 250000 ms gives the pool (1000.0, 250.0).
 */
private fun Fit.capacitorPool() = pool(capacitor.capacity.value, capacitor.rechargeTime.value)

private fun Fit.shieldPool() = pool(defenses.shield.hp.value, ship.attributeValue(Attributes.shieldRechargeRate))

@Composable
internal fun CapacitorLevelGraphPane(fit: FitHandle) =
    GraphPane(fit, graph = ComposableSingletonsCapacitorLevelGraphKt.capacitorLevelGraphLambda)

/** The capacitor level over time as it recharges from empty. */
@Composable
fun CapacitorLevelGraph(fits: List<GraphFit>, modifier: Modifier) =
    LineGraph(fits, timeFormat, { it.asCapacitorEnergy() }, "no capacitor", modifier) { fit ->
        fit.capacitorPool()?.let { (capacity, time) -> Curve(time) { rechargeLevel(capacity, time, it) } }
    }

/**
 * x is the level from 0 to capacity, formatted by format, and y its rate, by rate; the rate peaks
 * at a quarter of capacity, e.g. capacity 1000 over 250 s peaks at 10 per s at level 250.
 */
@Composable
private fun RegenerationGraphPane(fit: FitHandle, pool: Fit.() -> Pair<Double, Double>?, format: (Double) -> String, rate: (Double) -> String) =
    GraphPane(fit) { fits, modifier ->
        LineGraph(fits, format, rate, "none", modifier) { f ->
            f.pool()?.let { (capacity, time) -> Curve(capacity) { rechargeRate(capacity, time, it) } }
        }
    }

@Composable
internal fun CapacitorRegenerationGraphPane(fit: FitHandle) =
    RegenerationGraphPane(fit, Fit::capacitorPool, { it.asCapacitorEnergy() }, { it.asCapacitorEnergyPerSecond() })

@Composable
internal fun ShieldRegenerationGraphPane(fit: FitHandle) =
    RegenerationGraphPane(fit, Fit::shieldPool, { it.asHitPoints() }, { it.asHitpointsPerSecond() })

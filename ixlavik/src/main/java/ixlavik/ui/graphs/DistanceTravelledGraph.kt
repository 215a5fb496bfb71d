/*
 * Graphs a fit's speed and distance travelled over time after starting from a stop. mobilityCurve
 * reads max velocity, mass and inertia modifier once and passes them, with each time, to speedAt
 * or distanceTravelled.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import eve.data.asSpeed
import eve.data.millisAsTime

import ixlavik.FitHandle
import ixlavik.fitting.Fit

/** A curve until the fit, starting from a stop, nears its top speed. */
private fun Fit.mobilityCurve(value: (Double, Double, Double, Double) -> Double): Curve? {
    val (maxVelocity, mass, agility) = with(mobility) { Triple(maxVelocity.value, mass.value, agility.value) }
    // A zero product would divide by zero in the formulas, so such fits show "doesn't move".
    if ((maxVelocity <= 0) || (mass * agility <= 0)) return null
    // The time constant is mass × inertia / 1e6, and five of them reach about 99.3% of top speed;
    // e.g. 1e6 kg with inertia 3 graphs 15 s.
    return Curve(5 * mass * agility / 1e6) { value(maxVelocity, mass, agility, it) }
}

internal val timeFormat = { x: Double -> (x * 1000).millisAsTime() }

@Composable
internal fun SpeedGraphPane(fit: FitHandle) = GraphPane(fit) { fits, modifier ->
    LineGraph(fits, timeFormat, { asSpeed(it) }, "doesn't move", modifier) { it.mobilityCurve(::speedAt) }
}

@Composable
internal fun DistanceTravelledGraphPane(fit: FitHandle) =
    GraphPane(fit, graph = ComposableSingletonsDistanceTravelledGraphKt.distanceTravelledGraphLambda)

/** The distance travelled over time from a stop. */
@Composable
fun DistanceTravelledGraph(fits: List<GraphFit>, modifier: Modifier) =
    LineGraph(fits, timeFormat, distanceFormat, "doesn't move", modifier) { it.mobilityCurve(::distanceTravelled) }

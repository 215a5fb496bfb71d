/*
 * Shows max velocity, align time and warp speed in a three-column table, with mass and inertia
 * modifier in the align-time tooltip.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable

import eve.data.asMultiplicationFactor
import eve.data.asSpeed
import eve.data.millisAsTime

import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.ValueWithDescription

import java.util.Locale

import kotlin.math.roundToInt

@Composable
fun MobilityStats(fit: Fit) {
    val mobility = fit.mobility
    // Align time is in seconds, so it's scaled to millis for millisAsTime; warp speed is cut to
    // two decimals (4.567 → 457 → 4.57 AU/s), and Locale.ROOT keeps the mass's comma grouping
    // fixed.
    StatsTable(
        columns = 3,
        stats = arrayOf(
            Stat(label = "Max Velocity", value = asSpeed(mobility.maxVelocity.value)),
            Stat(
                label = "Align Time",
                value = (mobility.alignTime * 1000).millisAsTime(),
                tooltipValues = listOf(
                    ValueWithDescription(String.format(Locale.ROOT, "%,.0f kg", mobility.mass.value), "mass"),
                    ValueWithDescription(mobility.agility.value.asMultiplicationFactor(), "inertia modifier"),
                ),
            ),
            Stat(label = "Warp Speed", value = "${(mobility.warpSpeed.value * 100).roundToInt() / 100.0} AU/s"),
        ),
    )
}

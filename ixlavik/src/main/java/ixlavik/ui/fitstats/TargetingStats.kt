/*
 * Shows targeting range, scan resolution, sensor strength and max locked targets in a two-column
 * table.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable

import eve.data.asDistance

import ixlavik.fitting.Fit

import kotlin.math.roundToInt

@Composable
fun TargetingStats(fit: Fit) {
    val targeting = fit.targeting
    val sensorType = targeting.sensorType
    // Sensor strength shows one decimal with the sensor type's name (23.46 → 234.6 → 235 → 23.5);
    // scan resolution and locked targets round to whole numbers.
    StatsTable(
        columns = 2,
        stats = arrayOf(
            Stat(label = "Targeting Range", value = targeting.range.value.asDistance()),
            Stat(label = "Scan Resolution", value = "${targeting.scanResolution.value.roundToInt()} mm"),
            Stat(
                label = "Sensor Strength",
                value = "${(targeting.sensorStrength[sensorType].value * 10).roundToInt() / 10.0} ${sensorType.displayName}",
            ),
            Stat(label = "Max Locked Targets", value = targeting.maxLockedTargets.value.roundToInt().toString()),
        ),
    )
}

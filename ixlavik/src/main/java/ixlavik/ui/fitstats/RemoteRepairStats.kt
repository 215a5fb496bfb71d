/*
 * Shows the fit's remote repair output per second for shield, armor and hull (the structure value)
 * in a three-column table.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable

import eve.data.asHitpointsPerSecond

import ixlavik.fitting.Fit

@Composable
fun RemoteRepairStats(fit: Fit) {
    val repairs = fit.remoteRepairs
    StatsTable(
        columns = 3,
        stats = arrayOf(
            Stat(label = "Shield", value = repairs.shield.asHitpointsPerSecond()),
            Stat(label = "Armor", value = repairs.armor.asHitpointsPerSecond()),
            Stat(label = "Hull", value = repairs.structure.asHitpointsPerSecond()),
        ),
    )
}

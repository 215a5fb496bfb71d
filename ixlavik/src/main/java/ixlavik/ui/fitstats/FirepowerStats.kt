/*
 * Shows the fit's total DPS and volley in a two-column stats table; the DPS tooltip splits the
 * total into the weapon and drone DPS patterns' total damage, each formatted as DPS.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable

import eve.data.asDps
import eve.data.asHitPoints

import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.ValueWithDescription

@Composable
fun FirepowerStats(fit: Fit) {
    val firepower = fit.firepower
    StatsTable(
        columns = 2,
        stats = arrayOf(
            Stat(
                label = "DPS",
                value = firepower.totalDps.asDps(),
                tooltipValues = listOf(
                    ValueWithDescription(firepower.weaponDpsPattern.totalDamage.asDps(), "weapons"),
                    ValueWithDescription(firepower.droneDpsPattern.totalDamage.asDps(), "drones"),
                ),
            ),
            Stat(label = "Volley", value = firepower.totalVolley.asHitPoints()),
        ),
    )
}

/*
 * Shows a fit's CPU and power as two grid rows, each with a right-aligned caption, a usage bar
 * with a tooltip giving used and total, and a line saying how much is left or exceeded.
 * FittingResourceStats sets up three columns and hands each resource, with its own colors and
 * formatter, to ResourceRow. ResourceRow computes the used fraction and the signed remainder.
 * ResourcePercentageView only fixes the bar to one decimal.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.utils.EasyTooltipPlacement
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import eve.data.asCpu
import eve.data.asPower
import kotlin.math.abs
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.PercentageView
import ixlavik.ui.widgets.PercentageViewColors
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.DpOffsetX

@Composable
fun FittingResourceStats(fit: Fit) {
    SimpleGrid(
        columnSizes = listOf(
            IxlavikTheme.sizes.fitStatsCaptionColumnWidth,
            IxlavikTheme.sizes.fitStatsPercentageViewWidth,
            Dp.Unspecified,
        ),
        defaultRowModifier = Modifier.padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(end = 4.dp).fillMaxWidth(),
    ) {
        row(0) {
            // The formatter's second argument is a round flag: the tooltip passes false for the
            // used amount and true for the total, and the remainder text always passes true.
            ResourceRow(
                resourceName = "CPU",
                resource = fit.fitting.cpu,
                colors = IxlavikTheme.colors.cpuIndicatorColors(),
                valueToString = { v, round -> v.asCpu(round) },
            )
        }

        // The last row has no bottom padding
        row(1, modifier = Modifier.padding(bottom = 0.dp)) {
            ResourceRow(
                resourceName = "Power",
                resource = fit.fitting.power,
                colors = IxlavikTheme.colors.powerIndicatorColors(),
                valueToString = { v, round -> v.asPower(round) },
            )
        }

    }
}


/**
 * Cells 0, 1 and 2 line up with the three column sizes set in FittingResourceStats, so the
 * caption, bar and remainder keep fixed positions.
 */
@Composable
private fun GridScope.GridRowScope.ResourceRow(
    resourceName: String,
    resource: Fit.Resource<Double>,
    colors: PercentageViewColors,
    valueToString: (value: Double, round: Boolean) -> String,
) {
    // The fraction is used over total, e.g. 300 of 400 gives 0.75; it is not capped, so 450 of 400
    // gives 1.125.
    val used = resource.used
    val total = resource.total
    // Avoid dividing by zero when the resource has no capacity
    val usedPercent = if (total == 0.0) 0.0 else used / total

    cell(0, modifier = Modifier.padding(end = IxlavikTheme.spacing.xsmall)) {
        Text(
            text = resourceName,
            style = IxlavikTheme.textStyles.caption,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }

    cell(1) {
        ResourcePercentageView(
            value = usedPercent.toFloat(),
            colors = colors,
            modifier = Modifier
                .fillMaxWidth()
                .let {
                    it.tooltip(
                        text = {
                            "${valueToString(used, false)} of ${
                                valueToString(
                                    total,
                                    true
                                )
                            } used"
                        },
                        placement = EasyTooltipPlacement.ElementCenterEnd(DpOffsetX(IxlavikTheme.spacing.xxxsmall)),
                    )
                },
        )
    }

    cell(2) {
        // The remainder is signed, e.g. 400 minus 450 gives -50, which is shown as 50 followed by
        // "over" and passes false to invalidContent; exactly zero still reads "available".
        val available = total - used
        AttractAttentionOnValueChange(
            value = available,
            modifier = Modifier
                .align(Alignment.CenterStart),
        ) {
            Text(
                text = "${valueToString(abs(available), true)} ${if (available >= 0.0) "available" else "over"}",
                color = IxlavikTheme.colors.invalidContent(available >= 0.0),
            )
        }
    }
}


/**
 * The value is the raw used fraction from ResourceRow, not a percentage, and may exceed 1 when the
 * fit is over capacity.
 */
@Composable
private fun ResourcePercentageView(
    value: Float,
    colors: PercentageViewColors,

    modifier: Modifier = Modifier,
) {
    PercentageView(
        value = value,
        decimals = 1,
        colors = colors,
        modifier = modifier,
    )
}

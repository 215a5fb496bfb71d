/*
 * Builds a scrollable panel of statistics for a fit, stacking titled sections that each hand the
 * fit to their own section composable. Every section has a title drawn between two faint
 * horizontal lines, and its content is inset by the horizontal edge margin. StatsTable lays out an
 * array of Stat entries in rows with a fixed number of columns, adds an optional tooltip to each
 * entry and animates an entry when its values change. Whether the firepower and remote-repair
 * sections appear depends on isLogistics together with the fit's total DPS and total repairs.
 */
package ixlavik.ui.fitstats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import compose.utils.EasyTooltipPlacement
import compose.utils.equalRoomCentered
import compose.widgets.ContentWithScrollbar

import eve.data.ShipType

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme.spacing
import ixlavik.ui.IxlavikTheme.textStyles
import ixlavik.ui.fiteditor.ValueWithDescriptionTable
import ixlavik.ui.tooltip
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.DpOffsetY

@Composable
fun FitStats(
    fit: Fit,
    modifier: Modifier = Modifier,
) {
    FitStatsImpl(fit, modifier)
}

@Composable
private fun FitStatsImpl(
    fit: Fit,
    modifier: Modifier,
) {
    // The column scrolls with the scrollState taken from the scope of the ContentWithScrollbar
    // block.
    ContentWithScrollbar(modifier) {
        Column(
            Modifier.verticalScroll(scrollState).padding(vertical = spacing.larger),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Every section except the last one, Misc, gets this bottom padding, so the panel has
            // no gap after its final section.
            val spacingModifier = Modifier.padding(bottom = spacing.xxlarge)

            StatsSection("Fitting", spacingModifier) { FittingResourceStats(fit) }
            StatsSection("Defenses", spacingModifier) { DefenseStats(fit) }

            val totalDps = fit.firepower.totalDps
            val totalReps = fit.remoteRepairs.total
            val isLogistics = fit.ship.type.isLogistics()

            // Firepower is hidden only for a logistics hull with zero DPS, so a combat ship with
            // 0.0 DPS still shows the section.
            AnimatedVisibility(!isLogistics || totalDps > 0.0) {
                StatsSection("Firepower", spacingModifier) { FirepowerStats(fit) }
            }
            // Remote repairs always show for a logistics hull, and for any other hull only when
            // its total repairs are above zero.
            AnimatedVisibility(isLogistics || totalReps > 0.0) {
                StatsSection("Remote Repairs", spacingModifier) { RemoteRepairStats(fit) }
            }

            StatsSection("Mobility", spacingModifier) { MobilityStats(fit) }
            StatsSection("Targeting", spacingModifier) { TargetingStats(fit) }

            StatsSection("Misc") { MiscStats(fit) }
        }
    }
}

@Composable
private fun HorizontalLine(modifier: Modifier) {
    val color = LocalContentColor.current.copy(alpha = 0.2f)
    Box(
        modifier.drawBehind {
            // The line runs across the full width of the box at half its height and uses the
            // content color at 20% alpha.
            drawLine(color, Offset(0f, size.height / 2), Offset(size.width, size.height / 2))
        },
    )
}

@Composable
private fun TitleWithLine(
    text: String,
    modifier: Modifier,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing.xsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The left stub is as wide as the edge margin that StatsSection puts around its content,
        // so the title text lines up with the content below it.
        HorizontalLine(Modifier.width(spacing.horizontalEdgeMargin))
        Text(text, style = textStyles.mediumHeading)
        // This line fills whatever width the title leaves in the row.
        HorizontalLine(Modifier.fillMaxWidth(1f))
    }
}

@Composable
private fun StatsSection(title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing.medium)) {
        TitleWithLine(title, Modifier.fillMaxWidth())

        Box(Modifier.padding(horizontal = spacing.horizontalEdgeMargin), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

@Composable
fun StatsTable(columns: Int, stats: Array<Stat>) {
    val statList = stats.asList()
    // Ceiling division: for example, 7 stats in 3 columns gives (7 + 2) / 3 = 3 rows, and the last
    // row holds one stat. A columns value of zero would divide by zero.
    val rows = (statList.size + columns - 1) / columns

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.small),
    ) {
        for (rowIdx in 0..<rows) {
            val isLastRow = rowIdx == rows - 1
            // The end index is clamped to the list size so that the last row can be partial. For 7
            // stats in 3 columns, row 2 asks for 6 until 9 and gets 6 until 7.
            val statsInRow = statList.subList(
                fromIndex = columns * rowIdx,
                toIndex = (columns * (rowIdx + 1)).coerceAtMost(statList.size)
            )

            // Every row except the last gets extra bottom padding, added on top of the column's
            // own spacing between rows.
            Row(
                Modifier.padding(bottom = if(!isLastRow) spacing.small else 0.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.equalRoomCentered,
                verticalAlignment = Alignment.Top,
            ) {
                for (stat in statsInRow) {
                    val tooltipPlacement = EasyTooltipPlacement.ElementBottomCenter(DpOffsetY(spacing.xxsmall))
                    val hasTooltipContent = stat.tooltipValues.isNotEmpty() || stat.extraTooltipContent != null
                    // The tooltip is null when the stat has no tooltip values and no extra
                    // content.
                    val tooltipContent: (@Composable () -> Unit)? = if (hasTooltipContent)
                        {
                            {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(spacing.small),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    if (stat.tooltipValues.isNotEmpty())
                                        ValueWithDescriptionTable(stat.tooltipValues)

                                    // The extra content runs with this Column as its receiver, so
                                    // it can use ColumnScope modifiers.
                                    stat.extraTooltipContent?.invoke(this)
                                }
                            }
                        }
                    else null

                    Column(
                        Modifier.tooltip(placement = tooltipPlacement, content = tooltipContent),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(stat.label, textAlign = TextAlign.Center, style = textStyles.caption)
                        // The key is the value alone, or a list of the value followed by every
                        // tooltip value. A change to any one of these values therefore triggers
                        // the attention effect, not only a change to the shown value.
                        AttractAttentionOnValueChange(if (stat.tooltipValues.isEmpty()) stat.value else buildList {
                            add(stat.value)
                            stat.tooltipValues.forEach { add(it.value) }
                        }) {
                            Text(stat.value, textAlign = TextAlign.Center)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A ship counts as logistics when its market group falls under the logistics, logistics frigates
 * or force auxiliaries groups. A ship with a null market group can only match through the name
 * list below.
 */
private fun ShipType.isLogistics(): Boolean {
    with(IxlavikContext.eveData) {
        val marketGroup = marketGroup

        if (marketGroup != null &&
            (marketGroups.isAncestorOf(marketGroups.logistics, marketGroup) ||
                    marketGroups.isAncestorOf(marketGroups.logisticsFrigates, marketGroup) ||
                    marketGroups.isAncestorOf(marketGroups.forceAuxiliaries, marketGroup))) {
            return true
        }

        // Names are matched exactly, case included, so these hulls count as logistics even though
        // their market group is outside the groups checked above.
        return when (name) {
            "Osprey" -> true
            "Scythe" -> true
            "Navitas" -> true
            "Burst" -> true
            "Inquisitor" -> true
            "Augoror" -> true
            "Bantam" -> true
            "Exequror" -> true
            else -> false
        }
    }
}

/*
 * Renders a fit's defensive summary as Compose UI. On top is a three-column table of hitpoints,
 * resist factor and repairs; below it is a grid of per-damage-type resists for shield, armor and
 * hull, plus an incoming damage row. HpStats builds its Stat values through ResistFactorStat and
 * RepairStat, which read fit.defenses and turn numbers into text and tooltip rows. ResistStats
 * lays out a six-column SimpleGrid. Its rows use shared caption and summary helpers, so column 0
 * always holds the label and column 5 the summary, with one percentage cell per damage type placed
 * by ordinal in between.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.utils.EasyTooltipPlacement
import compose.widgets.GridScope
import compose.widgets.SimpleGrid

import eve.data.DamageType
import eve.data.asDps
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.asMultiplicationFactor
import eve.data.asResistFactor
import eve.data.uniformIfNullOrNone

import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense
import ixlavik.fitting.resistFactor
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.fiteditor.ValueWithDescriptionTable
import ixlavik.ui.widgets.PercentageView
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.DpOffsetY

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Displays HP, EHP, resists, resist factor, repairs, shield regen, etc.
 */
@Composable
fun DefenseStats(fit: Fit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        horizontalAlignment = Alignment.Start
    ) {
        HpStats(fit)
        ResistStats(fit)
    }
}

@Composable
private fun HpStats(fit: Fit) {
    val defenses = fit.defenses

    val hp = defenses.hp
    val ehp = defenses.ehp

    // The first argument is the column count, one per stat in the array. The hitpoints stat shows
    // EHP as its value, while its tooltip lists EHP and raw HP rounded to whole numbers.
    StatsTable(
        3,
        arrayOf(Stat(
            label = "Hitpoints",
            value = ehp.asHitPoints(true, true),
            tooltipValues = listOf(
                ValueWithDescription(ehp.roundToInt().toString(), "effective hitpoints"),
                ValueWithDescription(hp.roundToInt().toString(), "raw hitpoints"),
            )
        ),
        ResistFactorStat(fit),
        RepairStat(fit)),
    )
}

@Composable
private fun ResistFactorStat(fit: Fit): Stat {
    val defenses = fit.defenses
    val defenseList = listOf(defenses.shield, defenses.armor, defenses.structure)

    // Shows the most important resist factor (the one the most hitpoints go through)
    // Repair amount is taken as a more important stat than the number of hitpoints.
    val maxRepaired = defenseList.maxBy { it.ehpRepairedLocally + it.ehpRepairedRemotely }
    val maxRepairedEhp = maxRepaired.ehpRepairedLocally + maxRepaired.ehpRepairedRemotely
    val maxEhpDefense = defenseList.maxBy { it.ehp }
    // Example: if shield repairs nothing but armor has 50 local plus 10 remote EHP/s, armor is
    // chosen even when shield has more EHP. When every layer's repair sum is 0, the layer with the
    // most EHP wins instead. maxBy keeps the first of equal maxima, so ties resolve in shield,
    // armor, structure order.
    val mainDefense = when {
        maxRepairedEhp > 0.0 -> maxRepaired
        else -> maxEhpDefense
    }

    // Every lookup key below comes from defenseList itself, so the map holds an entry for each.
    // The shown value and the three tooltip rows therefore read the same precomputed factors.
    val resistFactorByDefense = defenseList.associateWith { it.resistFactor }
    return Stat(
        label = "Resist Factor",
        value = resistFactorByDefense[mainDefense]!!.asResistFactor() + " (${mainDefense.name.lowercase()})",
        tooltipValues = defenseList.map {
            ValueWithDescription(
                resistFactorByDefense[it]!!.asResistFactor(), "${it.name.lowercase()} damage reduction"
            )
        }
    )
}

/**
 * Builds the "Repairs" stat from local and remote repair per layer plus shield peak regen. The
 * total and the tooltip rows both depend on whether regen is counted.
 */
private fun RepairStat(fit: Fit): Stat {
    val defenses = fit.defenses
    val defenseList = listOf(defenses.shield, defenses.armor, defenses.structure)
    data class HpRepair(
        val ehpAmount: Double,
        val hpAmount: Double,
        val defense: ItemDefense,
        val descriptionSuffix: String,
    )

    val repairs = mutableListOf<HpRepair>()
    // Two entries per layer, local then remote, in shield, armor, structure order. Zero amounts
    // are kept here and dropped only when the tooltip is built.
    for (defense in defenseList) {
        repairs += HpRepair(defense.ehpRepairedLocally, defense.hpRepairedLocally, defense, "repaired locally")
        repairs += HpRepair(defense.ehpRepairedRemotely, defense.hpRepairedRemotely, defense, "repaired remotely")
    }

    // Shield regen counts toward the total only when the shield is actively repaired, or when nothing else is;
    // otherwise it is listed last and marked with an asterisk.
    val hasShieldRepair = repairs.any({ it.ehpAmount > 0.0 && it.defense == defenses.shield })
    val hasArmorRepair = repairs.any({ it.ehpAmount > 0.0 && it.defense == defenses.armor })
    val hasStructureRepair = repairs.any({ it.ehpAmount > 0.0 && it.defense == defenses.structure })
    // Example: with only an armor repairer, hasArmorRepair is true and hasShieldRepair false.
    // Regen is then left out of the total and its description gets the asterisk. With no repairs
    // at all, regen alone makes up the total.
    val includeShieldRegenInTotal = hasShieldRepair || (!hasArmorRepair && !hasStructureRepair)

    val shieldRegen = HpRepair(
        defenses.shield.peakRegenEhpPerSecond,
        defenses.shield.peakRegenHpPerSecond,
        defenses.shield,
        "peak regen" + if (!includeShieldRegenInTotal) '*' else "",
    )
    val totalEhpRepairedPerSecond =
        repairs.sumOf { it.ehpAmount } + (if (includeShieldRegenInTotal) shieldRegen.ehpAmount else 0.0)

    // indexOfLast finds the shield's remote entry at index 1, so included regen lands at index 2,
    // right after the shield rows and before armor. Excluded regen goes to the end instead.
    if (includeShieldRegenInTotal) {
        val index = repairs.indexOfLast { it.defense == defenses.shield }
        repairs.add(index + 1, shieldRegen)
    } else {
        repairs += shieldRegen
    }

    val totalRepairsText = totalEhpRepairedPerSecond.asHitpointsPerSecond(true, true)
    return Stat(
        label = "Repairs",
        value = totalRepairsText,
        tooltipValues = repairs.filter { it.ehpAmount != 0.0 }.flatMap {
            listOf(
                ValueWithDescription(it.ehpAmount.roundToInt().toString(), "${it.defense.name.lowercase()} EHP/s ${it.descriptionSuffix}"),
                ValueWithDescription(it.hpAmount.roundToInt().toString(), "${it.defense.name.lowercase()} HP/s ${it.descriptionSuffix}"),
            )
        },
        extraTooltipContent = if (!includeShieldRegenInTotal) {
            { Text("* Not included in the total") }
        } else null,
    )
}

//region Resists
@Composable
private fun ResistView(
    damageType: DamageType,
    resonance: Double,
    hitpoints: Double,
    averageResistFactor: Double,
    modifier: Modifier = Modifier,
) {
    // EHP against this damage type is the layer's raw hitpoints scaled by this type's resist
    // factor.
    val resistFactor = resistFactor(resonance)
    val ehp = hitpoints * resistFactor

    // Ratio of this type's factor to the layer's overall factor, used to phrase the comparison in
    // the tooltip.
    val ratio = resistFactor / averageResistFactor

    // The bar shows the fraction resisted, so a resonance of 0.4 is drawn as 0.6.
    PercentageView(
        value = 1f - resonance.toFloat(),
        decimals = 1,
        colors = IxlavikTheme.colors.resistanceIndicatorColors(damageType),
        modifier = modifier
            .fillMaxWidth().tooltip(
                placement = EasyTooltipPlacement.ElementBottomCenter(DpOffsetY(IxlavikTheme.spacing.xxxsmall)),
            ) {
                // Factors within 0.0001 of the average are reported as equal.
                val same = abs(resistFactor - averageResistFactor) < 0.0001 // floating point error

                val tooltipRows = arrayOf(
                    ValueWithDescription(resistFactor.asResistFactor(), "damage reduction"),
                    ValueWithDescription(ehp.asHitPoints(true), "against ${damageType.displayNameLowercase} damage"),
                    ValueWithDescription(
                        when {
                            same -> "same"
                            // The multiplier is always shown as at least 1. Example: factor 2
                            // against average 4 gives ratio 0.5, so the tooltip shows 1/0.5 = 2
                            // with "worse than average".
                            resistFactor > averageResistFactor -> (ratio).asMultiplicationFactor()
                            resistFactor < averageResistFactor -> (1 / ratio).asMultiplicationFactor()
                            else -> "same"
                        },
                        when {
                            same -> "as average"
                            resistFactor > averageResistFactor -> "better than average"
                            resistFactor < averageResistFactor -> "worse than average"
                            else -> "as average"
                        }
                    )
                )
                ValueWithDescriptionTable(*tooltipRows)
            },
    )
}

/**
 * Fills one grid row: the caption in column 0, a ResistView per damage type in columns 1 +
 * ordinal, and the layer's EHP in column 5. Each ResistView compares against this layer's overall
 * resist factor.
 */
@Composable
private fun GridScope.GridRowScope.ResistsRow(name: String, defense: ItemDefense) {
    val resonance = defense.resonances
    val resistFactor = defense.resistFactor
    val hp = defense.hp.value

    resistRowCaptionCell(name)

    for (t in DamageType.entries) {
        cell(1 + t.ordinal) {
            ResistView(
                damageType = t,
                resonance = resonance[t].value,
                hitpoints = defense.hp.value,
                averageResistFactor = resistFactor,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    val ehp = defense.ehp
    // The summary cell shows EHP, and its tooltip adds the layer's damage reduction and raw
    // hitpoints.
    resistRowSummaryCell(ehp.asHitPoints(true, false)) {
        ValueWithDescriptionTable(
            ValueWithDescription(
                resistFactor.asResistFactor(), "${defense.name.lowercase()} damage reduction"
            ),
            ValueWithDescription(hp.asHitPoints(prefix = false), "raw hitpoints"),
        )
    }
}

/**
 * Shows each damage type's share of the incoming pattern, with the per-type DPS in the tooltip.
 */
@Composable
private fun GridScope.GridRowScope.IncomingDamageRow(fit: Fit) {
    resistRowCaptionCell("Damage")
    val damagePattern = fit.incomingDamage.pattern
    // A null or none pattern is replaced by a uniform one before normalizing, so the bars always
    // show shares of a whole rather than absolute DPS.
    val normalizedPattern = damagePattern.uniformIfNullOrNone().normalize()

    for (t in DamageType.entries) {
        cell(1 + t.ordinal) {
            PercentageView(
                value = normalizedPattern[t].toFloat(),
                decimals = 0,
                colors = IxlavikTheme.colors.resistanceIndicatorColors(t),
                modifier = Modifier.fillMaxWidth().tooltip(
                    "${
                        damagePattern[t].asDps(true)
                    } incoming ${t.displayNameLowercase} damage"
                ),
            )
        }
    }

    val totalIncomingDamage = damagePattern.totalDamage
    // A total of exactly 0 shows "N/A" in the cell, while the tooltip still formats the total.
    resistRowSummaryCell(if (totalIncomingDamage == 0.0) "N/A" else totalIncomingDamage.asDps(false)) {
        ValueWithDescriptionTable(ValueWithDescription(totalIncomingDamage.asDps(true), "total incoming damage"))
    }
}

/**
 * Column 0 holds the label, right-aligned against the percentage columns and cut to one ellipsized
 * line.
 */
@Composable
private fun GridScope.GridRowScope.resistRowCaptionCell(text: String) {
    cell(
        0,
        modifier = Modifier.padding(end = 6.dp),
        contentAlignment = Alignment.CenterEnd
    ) { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = IxlavikTheme.textStyles.caption) }
}

/**
 * Column 5 holds the row summary. The text is passed both as the key for
 * AttractAttentionOnValueChange and as the shown string. A null tooltipContent is passed straight
 * through to tooltip.
 */
@Composable
private fun GridScope.GridRowScope.resistRowSummaryCell(
    text: String,
    tooltipContent: @Composable (() -> Unit)? = null,
) {
    cell(5) {
        AttractAttentionOnValueChange(
            text,
            modifier = Modifier.tooltip(
                tooltipContent = tooltipContent,
                placement = EasyTooltipPlacement.ElementCenterStart,
            ),
        ) {
            Text(
                text = text,
                modifier = Modifier
                    .padding(start = IxlavikTheme.spacing.xsmall)
                    .align(Alignment.CenterStart),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun ResistStats(fit: Fit) {
    val defenses = fit.defenses
    // The column list gives one caption column, four percentage columns matching cells 1 to 4, and
    // a last column of unspecified width for the summaries at index 5.
    SimpleGrid(
        columns = listOf(IxlavikTheme.sizes.fitStatsCaptionColumnWidth) +
                List(4) { IxlavikTheme.sizes.fitStatsPercentageViewWidth } +
                Dp.Unspecified,
        modifier = Modifier.padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        contentModifier = Modifier.padding(end = 4.dp).fillMaxWidth(),
    ) {
        row(0) { ResistsRow("Shield", defenses.shield) }
        row(1) { ResistsRow("Armor", defenses.armor) }
        row(2) { ResistsRow("Hull", defenses.structure) }
        // The damage row gets extra top padding to set it apart from the three defense layers.
        row(3, Modifier.padding(top = IxlavikTheme.spacing.xsmall, bottom = 0.dp)) { IncomingDamageRow(fit) }
    }
}

//endregion

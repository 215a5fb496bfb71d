package ixlavik.ui.tournaments

import eve.data.EveData
import eve.data.ModuleType

import ixlavik.fitting.Fit

fun shieldCommandBurstMatcher(eveData: EveData, moduleType: ModuleType) = eveData.effectById(6503) in moduleType.effects

fun armorCommandBurstMatcher(eveData: EveData, moduleType: ModuleType) = eveData.effectById(6504) in moduleType.effects

fun skirmishCommandBurstMatcher(eveData: EveData, moduleType: ModuleType) = eveData.effectById(6505) in moduleType.effects

fun informationCommandBurstMatcher(eveData: EveData, moduleType: ModuleType) = eveData.effectById(6506) in moduleType.effects

/**
 * A line for each utility that the modules of [fits] (a composition's active ships) provide: how many
 * modules, and on which ships. Ship names don't break inside, so a long summary wraps between ships.
 */
fun utilitiesSummary(eveData: EveData, fits: List<Fit>): List<UtilitySummaryLine> = Utility.entries.mapNotNull { utility ->
    val countByFit = fits
        .map { fit -> fit to fit.modules.all.count { utility.matcher(eveData, it.type) } }
        .filter { (_, count) -> count > 0 }
    if (countByFit.isEmpty()) return@mapNotNull null
    val summary = countByFit.joinToString(", ") { (fit, count) ->
        fit.ship.type.name.replace(' ', '\u00A0').replace('-', '‑') + if (count > 1) "\u00A0×$count" else ""
    }
    UtilitySummaryLine(countByFit.sumOf { it.second }, utility.displayName, summary)
}

/**
 * The summary as plain text, a line for each utility, for copying.
 */
fun plainTextSummary(lines: List<UtilitySummaryLine>) = lines.joinToString("\n") { "${it.name} (${it.count}): ${it.plainTextSummary}" }

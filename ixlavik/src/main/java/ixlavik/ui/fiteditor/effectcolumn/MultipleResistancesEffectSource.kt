package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.DamageType
import eve.data.utils.valueByEnum
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense

/**
 * Displays the effects on the resonances of all damage types of the item defense given as an argument in the
 * constructor.
 */
internal class MultipleResistancesEffectSource(
    description: String,
    private val defense: Fit.() -> ItemDefense,
    /**
     * Whether we should show the whole list of values in the cell rather than a range.
     */
    private val displayAllValuesInCell: Boolean,
) : GenericDisplayedEffectSource(description) {

    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: AppliedEffectsByProperty,
        isCellDisplay: Boolean,
    ): ValueOrMissing? {
        val defenseType = fit.defense()
        val resonanceProperties = valueByEnum { damageType: DamageType -> defenseType.resonances[damageType] }

        // Properties without applied effects count as a zero magnitude; an unknown magnitude hides the value
        val magnitudes = resonanceProperties.values
            .map { appliedEffects[it] }
            .map { effects -> if (effects == null) 0.0 else cumulativeMagnitude(effects, true) ?: return null }
        // Effects from every damage type are pooled to pick one operation; with no effects on any
        // resonance, nothing is displayed.
        val operation = resonanceProperties.values
            .flatMap { appliedEffects[it] ?: emptyList() }
            .operation() ?: return null

        // Empty magnitudes means nothing to display, so null is returned.
        val minMagnitude = magnitudes.minOrNull() ?: return null
        val maxMagnitude = magnitudes.maxOrNull() ?: return null

        fun absoluteValue(value: Double, withSign: Boolean, isCellDisplay: Boolean): String =
            value.asStandardPercentage(isCellDisplay, withSign)

        return if (isCellDisplay) {
            // In a cell, either every magnitude is listed or only the min-max span is shown.
            if (displayAllValuesInCell) {
                // remember keeps one function reference across recompositions.
                effectMagnitudeListAsText(magnitudes, operation, false, remember { ::absoluteValue }).valueOr(null)
            } else {
                effectMagnitudeRangeAsText(minMagnitude, maxMagnitude, operation, true, remember { ::absoluteValue })
                    .valueOr(null)
            }
        } else {
            // Equal magnitudes for all damage types, e.g. four at -20%, collapse into one value
            // instead of a repeated list.
            if (minMagnitude == maxMagnitude) {
                effectMagnitudeAsText(maxMagnitude, operation, false, remember { ::absoluteValue }).valueOr(null)
            } else {
                effectMagnitudeListAsText(magnitudes, operation, false, remember { ::absoluteValue }).valueOr(null)
            }
        }
    }
}

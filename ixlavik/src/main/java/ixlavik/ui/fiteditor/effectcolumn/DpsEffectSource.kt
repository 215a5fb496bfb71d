/*
 * Computes the fractional change in damage per second caused by applied effects, for the effect
 * column. Among the affected keys it finds a module duration property and a damage multiplier
 * property, and shows the missing text when either is absent. The duration change becomes a
 * rate-of-fire factor, which is multiplied by the damage factor.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.AttributeModifier
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

class DpsEffectSource(
    description: String,
    private val missingText: String,
    private val damageMultiplier: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?
) : GenericDisplayedEffectSource(description) {

    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing? {
        val missing = Missing(missingText)
        val durationProperty = CommonEffectSources.anyAffectedModuleProperty(
            fit,
            appliedEffects.keys,
            dpsDurationProperty
        ) ?: return missing
        val damageMultiplierProperty = damageMultiplier(fit, appliedEffects.keys) ?: return missing

        val durationEffects = appliedEffects[durationProperty]
        if (durationEffects.isNullOrEmpty()) {
            return missing
        }
        // A failed combination gives null, not the missing text.
        var durationMagnitude = cumulativeMagnitude(durationEffects, false) ?: return null
        // Percent changes become factors: -20% gives 0.8. Other operations use the magnitude
        // itself as the factor.
        if (durationEffects.operation() == AttributeModifier.Operation.ADD_PERCENT) {
            durationMagnitude = 1 + durationMagnitude / 100.0
        }
        // Rate of fire scales inversely with the activation duration
        val rofMagnitude = 1 / durationMagnitude

        val damageMultiplierEffects = appliedEffects[damageMultiplierProperty].orEmpty()
        // With no damage multiplier effects, damage is left unchanged at factor 1.
        var damageMultiplierMagnitude = if (damageMultiplierEffects.isEmpty()) {
            1.0
        } else {
            cumulativeMagnitude(damageMultiplierEffects, false) ?: return null
        }
        if (damageMultiplierEffects.operation() == AttributeModifier.Operation.ADD_PERCENT) {
            damageMultiplierMagnitude = 1 + damageMultiplierMagnitude / 100.0
        }

        // Example: duration -20% gives RoF 1.25, damage +10% gives 1.1, and 1.25 × 1.1 - 1 =
        // 0.375.
        val dpsMagnitudeIncrease = rofMagnitude * damageMultiplierMagnitude - 1
        return Value(dpsMagnitudeIncrease.fractionText(isCellDisplay))
    }

}

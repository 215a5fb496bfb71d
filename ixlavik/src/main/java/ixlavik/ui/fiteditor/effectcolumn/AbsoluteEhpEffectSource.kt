/*
 * Shows how much effective HP the additive or subtractive effects on a fit's defense HP property
 * add or remove, as a signed hit-point figure. The defense selector picks the ItemDefense, and its
 * hp property keys the applied effects. Their combined magnitude is converted to EHP by that
 * defense and then formatted.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.AttributeModifier
import eve.data.asHitPoints
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense

class AbsoluteEhpEffectSource(
    description: String,
    private val defense: (Fit) -> ItemDefense
) : GenericDisplayedEffectSource(description) {

    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing? {
        val defenseValue = defense(fit)

        val hpProperty = defenseValue.hp
        // Returns null when no effect touches this defense's HP, so nothing is shown.
        val effects = appliedEffects[hpProperty] ?: return null

        // Only ADD or SUBTRACT effects form an absolute HP amount; any other operation throws
        // IllegalStateException.
        if (effects.any {
                it.operation != AttributeModifier.Operation.ADD &&
                        it.operation != AttributeModifier.Operation.SUBTRACT
            }) {
            error("absoluteEhpEffect called with non-absolute effect")
        }

        val cumulativeHp = cumulativeMagnitude(effects, false) ?: return null
        val cumulativeEhp = defenseValue.toEhp(cumulativeHp)

        val valueText = cumulativeEhp.asHitPoints(
            hideZero = true,
            abbreviate = isCellDisplay,
            showPlus = true
        )
        return Value(valueText)
    }

}

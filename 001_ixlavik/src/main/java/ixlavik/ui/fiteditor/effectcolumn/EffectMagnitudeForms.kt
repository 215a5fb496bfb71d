package ixlavik.ui.fiteditor.effectcolumn

import eve.data.AttributeModifier
import ixlavik.fitting.AppliedEffect

// The second call forms of members declared in EffectColumn.kt. They live in their own file because
// each compiles to the same JVM signature as its twin there.

fun fractionText(
    fraction: Double,
    isCellDisplay: Boolean,
    withSign: Boolean = true,
) = fraction.fractionText(isCellDisplay, withSign)

fun operation(effects: Collection<AppliedEffect>): AttributeModifier.Operation? = effects.operation()

fun Collection<AppliedEffect>.cumulativeMagnitude(invertMagnitude: Boolean): Double? =
    cumulativeMagnitude(appliedEffects = this, invertMagnitude = invertMagnitude)

fun asStandardPercentage(
    value: Double,
    isCellDisplay: Boolean,
    withSign: Boolean,
): String = value.asStandardPercentage(isCellDisplay, withSign)

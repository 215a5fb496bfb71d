package ixlavik.ui.fiteditor.effectcolumn

import eve.data.AttributeModifier
import ixlavik.fitting.AppliedEffect

// Second call forms of EffectColumn.kt members, here as each has its twin's JVM signature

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

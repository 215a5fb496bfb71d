/*
 * Computes the fractional change in missile flight distance on a fit by multiplying a velocity
 * factor and a flight-time factor taken from applied effects. The affected charge properties come
 * from CommonEffectSources, and each property's effects are reduced with cumulativeMagnitude. The
 * product, minus one, is shown as fraction text formatted for a table cell or a fuller display.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable

import eve.data.AttributeModifier

import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge
import ixlavik.fitting.Fit

/**
 * This one needs some extra custom logic to handle that missiles can have both flight speed and duration.
 */
class MissileFlightDistanceEffectSource : GenericDisplayedEffectSource("missile flight distance") {
  override @Composable fun valueOrMissingText(
    fit: Fit,
    appliedEffects: Map<AttributeProperty<*>, @JvmSuppressWildcards Collection<AppliedEffect>>,
    isCellDisplay: Boolean) : ValueOrMissing? {

    val NO_MISSILES_FITTED = Missing("No missiles fitted")

    // Either property may be null; its map lookup then finds no effects and its factor stays 1.
    val velocityProperty = CommonEffectSources.anyAffectedChargeProperty(fit, appliedEffects.keys, Charge::missileVelocity)
    val flightTimeProperty = CommonEffectSources.anyAffectedChargeProperty(fit, appliedEffects.keys, Charge::missileFlightTime)
    if((velocityProperty == null) && (flightTimeProperty == null))
      return NO_MISSILES_FITTED

    val velocityEffects = appliedEffects[velocityProperty] ?: emptyList()
    // A null cumulative magnitude aborts with no value; ADD_PERCENT totals become multipliers, so
    // 20 becomes 1.2.
    var velocityEffectsMagnitude = if(velocityEffects.isEmpty()) 1.0 else (cumulativeMagnitude(velocityEffects, false) ?: return null)
    if(velocityEffects.operation() == AttributeModifier.Operation.ADD_PERCENT)
      velocityEffectsMagnitude = 1 + (velocityEffectsMagnitude / 100)

    val flightTimeEffects = appliedEffects[flightTimeProperty] ?: emptyList()
    var flightTimeEffectsMagnitude = if(flightTimeEffects.isEmpty()) 1.0 else (cumulativeMagnitude(flightTimeEffects, false) ?: return null)
    if(flightTimeEffects.operation() == AttributeModifier.Operation.ADD_PERCENT)
      flightTimeEffectsMagnitude = 1 + (flightTimeEffectsMagnitude / 100)

    // Example: velocity factor 1.2 and flight-time factor 1.1 give 1.32 - 1 = 0.32, a 32% longer
    // flight distance.
    val flightDistanceIncrease = (velocityEffectsMagnitude * flightTimeEffectsMagnitude) - 1
    // No net change returns null instead of a zero value.
    if(flightDistanceIncrease == 0.0)
      return null
    return Value(flightDistanceIncrease.fractionText(isCellDisplay))
  }
}

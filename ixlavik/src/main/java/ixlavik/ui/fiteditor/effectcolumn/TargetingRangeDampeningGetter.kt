/*
 * Exposes Module.targetingRangeBonus as a function object for targeting range dampening.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal object TargetingRangeDampeningGetter : (Module) -> Any? by Module::targetingRangeBonus

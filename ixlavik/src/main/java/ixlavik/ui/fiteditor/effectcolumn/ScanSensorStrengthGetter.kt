/*
 * Exposes Charge.baseScanSensorStrength as a function object by delegating to it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Charge

internal object ScanSensorStrengthGetter : (Charge) -> Any? by Charge::baseScanSensorStrength

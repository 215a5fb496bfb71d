/*
 * Exposes Charge's baseScanSensorStrength as an unbound reference taking a Charge receiver.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Charge

internal val BaseScanSensorStrengthRef = Charge::baseScanSensorStrength

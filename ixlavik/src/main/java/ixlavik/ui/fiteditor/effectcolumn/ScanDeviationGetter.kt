/*
 * Exposes Charge.baseMaxScanDeviation as a function object by delegating to it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Charge

internal object ScanDeviationGetter : (Charge) -> Any? by Charge::baseMaxScanDeviation

/*
 * Exposes Charge.missileFlightTime as a function object named for probe scan time.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Charge

internal object ProbeScanTimeGetter : (Charge) -> Any? by Charge::missileFlightTime

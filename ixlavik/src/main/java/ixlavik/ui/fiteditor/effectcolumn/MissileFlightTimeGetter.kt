/*
 * Exposes Charge.missileFlightTime as a function object by delegating to it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Charge

internal object MissileFlightTimeGetter : (Charge) -> Any? by Charge::missileFlightTime

/*
 * Exposes Charge.missileVelocity as a function object by delegating to it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Charge

internal object MissileVelocityGetter : (Charge) -> Any? by Charge::missileVelocity

/*
 * Exposes Charge's missileExplosionRadius as an unbound reference taking a Charge receiver.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Charge

internal val MissileExplosionRadiusRef = Charge::missileExplosionRadius

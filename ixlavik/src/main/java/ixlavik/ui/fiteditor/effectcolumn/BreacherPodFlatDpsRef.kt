/*
 * Exposes Charge's dotMaxDamagePerTick as an unbound reference taking a Charge receiver.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Charge

internal val BreacherPodFlatDpsRef = Charge::dotMaxDamagePerTick

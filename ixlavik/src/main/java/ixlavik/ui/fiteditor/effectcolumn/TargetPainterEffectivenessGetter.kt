/*
 * Exposes Module.signatureRadiusBonus as a function object for target painter effectiveness.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal object TargetPainterEffectivenessGetter : (Module) -> Any? by Module::signatureRadiusBonus

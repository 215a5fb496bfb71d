/*
 * Exposes Module.scanResolutionBonus as a function object for scan resolution dampening.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal object ScanResolutionDampeningGetter : (Module) -> Any? by Module::scanResolutionBonus

/*
 * Exposes Module.literalDuration as a function object named for scan time.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal object ScanTimeGetter : (Module) -> Any? by Module::literalDuration

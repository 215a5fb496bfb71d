/*
 * Exposes Module.shieldHpBoosted as a function object by delegating to it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal object ShieldHpBoostedGetter : (Module) -> Any? by Module::shieldHpBoosted

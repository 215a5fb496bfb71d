/*
 * Exposes Module.decloakTargetingDelay as a function object by delegating to it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal object DecloakTargetingDelayGetter : (Module) -> Any? by Module::decloakTargetingDelay

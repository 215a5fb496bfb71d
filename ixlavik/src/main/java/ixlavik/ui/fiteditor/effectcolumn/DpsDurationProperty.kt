/*
 * Module activation duration reference that DpsEffectSource uses to find duration effects.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val dpsDurationProperty = Module::activationDuration

/*
 * Holds a property reference that reads powerNeed from a given Module.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val modulePowerNeed = Module::powerNeed

/*
 * Another reference to Module's activationDuration, the same getter as dpsDurationProperty.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val filteredModuleDurationProperty = Module::activationDuration

/*
 * Holds a property reference that reads virusCoherence from a given Module.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val moduleVirusCoherence = Module::virusCoherence

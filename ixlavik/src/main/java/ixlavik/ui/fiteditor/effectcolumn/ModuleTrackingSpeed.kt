/*
 * Holds a property reference that reads trackingSpeed from a given Module.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val moduleTrackingSpeed = Module::trackingSpeed

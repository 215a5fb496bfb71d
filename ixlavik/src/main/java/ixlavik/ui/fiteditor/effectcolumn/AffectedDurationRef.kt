/*
 * Exposes DroneGroup's activationDuration as an unbound reference taking a DroneGroup receiver.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.DroneGroup

internal val AffectedDurationRef = DroneGroup::activationDuration

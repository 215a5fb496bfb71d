/*
 * Exposes DroneGroup's miningAmount as an unbound reference taking a DroneGroup receiver.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.DroneGroup

internal val AffectedMiningAmountRef = DroneGroup::miningAmount

/*
 * Exposes Module's speedFactorBonus as an unbound reference taking a Module receiver.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val RapidDeploymentSpeedFactorRef = Module::speedFactorBonus

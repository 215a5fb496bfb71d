/*
 * Exposes DroneGroup.damageMultiplier as a function object named for sentry damage.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.DroneGroup

internal object SentryDamageGetter : (DroneGroup) -> Any? by DroneGroup::damageMultiplier

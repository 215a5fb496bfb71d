/*
 * Holds the top-level isRemoteArmorRepairerInclAncillaryAndMutadaptive from eve.data.typeid as a
 * reference value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.typeid.isRemoteArmorRepairerInclAncillaryAndMutadaptive

internal val TriageRemoteArmorRepairerRef = ::isRemoteArmorRepairerInclAncillaryAndMutadaptive

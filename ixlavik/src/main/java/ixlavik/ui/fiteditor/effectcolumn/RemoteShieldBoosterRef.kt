/*
 * Holds the top-level isRemoteShieldBoosterInclAncillary from eve.data.typeid as a reference
 * value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.typeid.isRemoteShieldBoosterInclAncillary

internal val RemoteShieldBoosterRef = ::isRemoteShieldBoosterInclAncillary

/*
 * Holds the top-level isRemoteCapacitorTransmitter from eve.data.typeid as a reference value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.typeid.isRemoteCapacitorTransmitter

internal val RemoteCapacitorTransmitterRef = ::isRemoteCapacitorTransmitter

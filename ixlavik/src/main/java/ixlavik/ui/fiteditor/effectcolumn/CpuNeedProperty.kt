/*
 * Package-internal reference to Module's cpuNeed property getter.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val cpuNeedProperty = Module::cpuNeed

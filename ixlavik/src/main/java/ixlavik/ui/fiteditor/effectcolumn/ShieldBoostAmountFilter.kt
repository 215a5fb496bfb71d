/*
 * Selects module types by delegating to isShieldBoosterInclAncillary with the given EveData.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isShieldBoosterInclAncillary

internal object ShieldBoostAmountFilter : (EveData, ModuleType) -> Boolean by ::isShieldBoosterInclAncillary

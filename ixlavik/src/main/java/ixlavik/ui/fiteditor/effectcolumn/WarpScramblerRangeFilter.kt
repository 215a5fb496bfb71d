/*
 * Selects module types by delegating to isWarpScramblerOrDisruptor with the given EveData.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isWarpScramblerOrDisruptor

internal object WarpScramblerRangeFilter : (EveData, ModuleType) -> Boolean by ::isWarpScramblerOrDisruptor

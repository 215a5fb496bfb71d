/*
 * Records an undoable change of module state across several slots of one slot type in a fit. Both
 * directions look up each listed slot inside a fitting engine modification scope and set the
 * module there to the target state.
 */
package ixlavik.ui.fiteditor

import eve.data.ModuleSlotType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module

class ModuleStateChange(
    private val fit: Fit,
    private val slotType: ModuleSlotType,
    private val slotIndices: List<Int>,
    private val prevState: Module.State,
    private val newState: Module.State,
) : FitEditingAction {
    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() {
        for (i in slotIndices) {
            val module = fit.modules.inSlot(slotType, i)
            // Empty slots are skipped rather than failing, so a slot emptied since the edit was
            // recorded is ignored.
            if (module != null) {
                setState(module, newState)
            }
        }
    }

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() {
        for(i in slotIndices) {
            val module = fit.modules.inSlot(slotType, i)
            if(module != null) {
                // Every listed module gets the same prevState, whatever state each had
                // individually before the edit.
                setState(module, prevState)
            }
        }
    }
}

package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.storage.FittingRepository

object BuiltInSkillSets {
    /**
     * Every skill at level V.
     */
    val default = SkillSet()
}

class SkillSetHandle internal constructor(val skillSetId: Int, name: String, skillSet: SkillSet) {
    var name by mutableStateOf(name)
        internal set

    var skillSet by mutableStateOf(skillSet)
        internal set
}

/**
 * The user's skill sets, kept in the fits file. A change reaches the loaded fits that use the skill set.
 */
class SkillSetsContext(private val repository: FittingRepository, fittingEngine: FittingEngine) {
    val handles = repository.skillSets.map { it.handle() }.toMutableStateList()

    private fun FittingRepository.SkillSetRecord.handle() = SkillSetHandle(id, name, SkillSet(levels))

    /**
     * The skill set of fits that have none of their own; null for [BuiltInSkillSets.default].
     */
    var defaultHandle: SkillSetHandle? by mutableStateOf(null)
        private set

    fun handleByIdOrNull(skillSetId: Int?) = handles.firstOrNull { it.skillSetId == skillSetId }

    fun setDefaultSkillSet(handle: SkillSetHandle?) {
        defaultHandle = handle
        IxlavikContext.settings.defaultSkillSetId = handle?.skillSetId
        applyToFits()
    }

    private fun applyToFits() {
        val fits = IxlavikContext.fits
        GlobalScope.launch { fits.applySkillSets(this@SkillSetsContext) }
    }

    fun engineSkillSetOf(handle: SkillSetHandle?) = (handle ?: defaultHandle)?.skillSet ?: BuiltInSkillSets.default

    /** A new skill set, with every skill at level V. */
    fun addSkillSet(name: String) {
        handles += repository.addSkillSet(name, emptyMap()).handle()
    }

    fun updateSkillSet(handle: SkillSetHandle, name: String = handle.name, levels: Map<Int, Int> = handle.skillSet.levelBySkillId) {
        repository.updateSkillSet(FittingRepository.SkillSetRecord(handle.skillSetId, name, levels))
        handle.name = name
        handle.skillSet = SkillSet(levels)
        applyToFits()
    }

    /** Deletes the skill set; if it was the default, every skill at level V is the default again. */
    fun deleteSkillSet(handle: SkillSetHandle) {
        repository.deleteSkillSet(handle.skillSetId)
        handles -= handle
        if (defaultHandle == handle) setDefaultSkillSet(null) else applyToFits()
    }
}

package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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

class SkillSetHandle internal constructor(val skillSetId: Int, val name: String, val skillSet: SkillSet)

/**
 * The user's skill sets, kept in the fits file.
 */
class SkillSetsContext(repository: FittingRepository, fittingEngine: FittingEngine) {
    val handles = repository.skillSets.map { SkillSetHandle(it.id, it.name, SkillSet(it.levels)) }

    /**
     * The skill set of fits that have none of their own; null for [BuiltInSkillSets.default].
     */
    var defaultHandle: SkillSetHandle? by mutableStateOf(null)
        private set

    fun handleByIdOrNull(skillSetId: Int?) = handles.firstOrNull { it.skillSetId == skillSetId }

    fun setDefaultSkillSet(handle: SkillSetHandle?) {
        defaultHandle = handle
        IxlavikContext.settings.defaultSkillSetId = handle?.skillSetId
        val fits = IxlavikContext.fits
        val skillSet = engineSkillSetOf(null)
        GlobalScope.launch { fits.applyDefaultSkillSet(skillSet) }
    }

    fun engineSkillSetOf(handle: SkillSetHandle?) = (handle ?: defaultHandle)?.skillSet ?: BuiltInSkillSets.default
}

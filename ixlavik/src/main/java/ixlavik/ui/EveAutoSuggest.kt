package ixlavik.ui

import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.PirateImplantSet
import eve.data.ShipType

import ixlavik.utils.AutoSuggest

/**
 * The suggestions for each kind of item the user picks.
 */
class EveAutoSuggest(private val eveData: EveData) {
    val shipTypes = suggest(eveData.shipTypes)
    val droneTypes = suggest(eveData.droneTypes)
    val boosterTypes = suggest(eveData.boosterTypes)
    val environmentTypes = suggest(eveData.environmentTypes)
    val cargoItemTypes = suggest(eveData.itemTypes.filter { eveData.cargoItemTypeOrNull(it.itemId) != null })

    // Implant types and pirate implant sets
    val implantTypes: AutoSuggest<Any> = suggest(eveData.implantTypes + eveData.pirateImplantSets) {
        if (it is PirateImplantSet) it.displayName else (it as EveItemType).name
    }

    private val moduleTypesBySlot = ModuleSlotType.entries.associateWith { slotType ->
        suggest(eveData.moduleTypes.filter { it.slotType == slotType })
    }

    fun moduleTypes(slotType: ModuleSlotType) = moduleTypesBySlot.getValue(slotType)

    fun chargeTypes(moduleType: ModuleType) = suggest(eveData.chargesForModule(moduleType))

    fun tacticalModes(shipType: ShipType) = suggest(eveData.tacticalModeTypes(shipType).values.toList()) { it.shortName() }
}

private fun <T : EveItemType> suggest(items: List<T>) = suggest(items) { it.name }

/**
 * The items with, for each query word, a name word it begins; quotes don't count. Names beginning with the whole
 * query come first; each part is alphabetical.
 */
private fun <T> suggest(items: List<T>, name: (T) -> String): AutoSuggest<T> {
    val names = items.map(name)
    val nameWords = names.map { it.lowercase().split(' ', '-', '\'', '"') }
    return AutoSuggest { query ->
        val queryWords = query.lowercase().split(' ', '-', '\'', '"').filter { it.isNotEmpty() }
        if (queryWords.isEmpty()) return@AutoSuggest emptyList()
        items.indices
            .filter { i -> queryWords.all { queryWord -> nameWords[i].any { it.startsWith(queryWord) } } }
            .sortedWith(compareBy({ !names[it].startsWith(query.trim(), ignoreCase = true) }, { names[it] }))
            .map { items[it] }
    }
}

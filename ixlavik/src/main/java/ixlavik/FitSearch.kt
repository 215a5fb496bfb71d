package ixlavik

import eve.data.EveData

/**
 * Finds fits by the words of their name, tags and ship name.
 */
class FitSearch(private val eveData: EveData) {
    private val textByHandle = LinkedHashMap<FitHandle, String>()

    @Synchronized
    fun add(fitHandle: FitHandle) {
        with(fitHandle) {
            textByHandle[this] = (tags + name + eveData.shipType(shipTypeId).name).joinToString("\n").lowercase()
        }
    }

    @Synchronized
    fun remove(fitHandle: FitHandle) {
        textByHandle.remove(fitHandle)
    }

    fun onNameChanged(fitHandle: FitHandle) = add(fitHandle)

    fun onTagsChanged(fitHandle: FitHandle) = add(fitHandle)

    /**
     * The fits whose text contains every word of [text]; all fits for a blank text.
     */
    @Synchronized
    fun query(text: String): List<FitHandle> {
        val words = text.lowercase().split(' ').filter { it.isNotEmpty() }
        return textByHandle.filterValues { fitText -> words.all { it in fitText } }.keys.toList()
    }
}

package ixlavik.tournaments

import androidx.compose.runtime.mutableStateOf

import eve.data.EveData

import java.io.File

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.tournaments.impl.at.allianceTournamentXxi

/**
 * The tournament and the user's compositions, each composition kept in a file of [directory] as its name, then a
 * "shipTypeId fitId(or -) active" line for each ship.
 */
class TournamentContext(private val eveData: EveData, private val directory: File) {
    val tournament = allianceTournamentXxi(eveData)

    // Read on first use, as the fit handles exist only once the Ixlavik context is initialized
    private val state by lazy { mutableStateOf(load()) }

    /**
     * The compositions, in the order of their ids; snapshot state.
     */
    val compositions: List<Composition> get() = state.value

    private fun fileOf(id: Int) = File(directory, "$id.composition")

    private fun load(): List<Composition> {
        val handleById = IxlavikContext.fits.handles.associateBy { it.fitId }
        val files = directory.listFiles { file -> file.name.endsWith(".composition") }.orEmpty()
        return files.map { file ->
            val lines = file.readLines()
            // Ships whose type or fit no longer exists are dropped
            Composition(file.nameWithoutExtension.toInt(), lines[0], lines.drop(1).mapNotNull { line ->
                val (shipTypeId, fitId, active) = line.split(' ')
                Composition.Ship(
                    shipType = eveData.shipTypeOrNull(shipTypeId.toInt()) ?: return@mapNotNull null,
                    fit = if (fitId == "-") null else handleById[fitId.toInt()] ?: return@mapNotNull null,
                    active = active.toBoolean(),
                )
            })
        }.sortedBy { it.id }
    }

    fun newComposition(name: String) = put(Composition((compositions.maxOfOrNull { it.id } ?: 0) + 1, name, emptyList()))

    /**
     * Saves the composition, adding it or replacing the one with its id.
     */
    fun put(composition: Composition): Composition {
        fileOf(composition.id).writeText(
            composition.ships.joinToString(separator = "\n", prefix = composition.name + "\n") {
                "${it.shipType.itemId} ${it.fit?.fitId ?: "-"} ${it.active}"
            }
        )
        val old = compositions
        state.value = if (old.any { it.id == composition.id }) old.map { if (it.id == composition.id) composition else it } else old + composition
        return composition
    }

    fun delete(composition: Composition) {
        fileOf(composition.id).delete()
        state.value = compositions.filter { it.id != composition.id }
    }

    fun onFitsDeleted(fitHandles: Collection<FitHandle>) {
        for (composition in compositions) {
            if (composition.ships.any { it.fit in fitHandles })
                put(composition.copy(ships = composition.ships.filter { it.fit !in fitHandles }))
        }
    }
}

/*
 * Turns text in the bracketed-header form of Fit.toText into named stored fits. The regex finds
 * every header line, and each fit's body is the text between its header and the next header, or
 * the end of the text. Each body line is parsed as an item and sorted by its type into racks,
 * subsystems, drones, implants, boosters or cargo. Lines that cannot be parsed or placed go to the
 * callback instead of raising an error.
 */
package ixlavik

import eve.data.BoosterType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.utils.valueByEnum

import ixlavik.storage.StoredFit
import ixlavik.ui.fiteditor.defaultState
import ixlavik.ui.fiteditor.parseItemLine

/**
 * Matches a whole line such as "[Rifter, My fit]". Group 1 is the ship name, with no comma or
 * bracket, and group 2 is the rest, trimmed later as the fit's name.
 */
private val FIT_HEADER = Regex("""^\[([^,\]]+),(.*)]$""", RegexOption.MULTILINE)

/**
 * The fits in [text], in the form of `Fit.toText`, with their names. Each line that names no known item (or ship)
 * goes to [onUnknownLine].
 */
fun EveData.fitsFromText(text: String, onUnknownLine: (String) -> Unit = {}): List<Pair<String, StoredFit>> {
    val headers = FIT_HEADER.findAll(text).toList()
    return headers.mapIndexedNotNull { index, header ->
        val shipType = shipTypes.firstOrNull { it.name == header.groupValues[1].trim() }
        // A header naming an unknown ship is reported and its fit skipped, and the lines of its
        // body are not reported one by one.
        if (shipType == null) {
            onUnknownLine(header.value)
            return@mapIndexedNotNull null
        }
        // The body starts just after the header's closing bracket and ends where the next header
        // starts.
        val body = text.substring(header.range.last + 1, headers.getOrNull(index + 1)?.range?.first ?: text.length)
        header.groupValues[2].trim() to storedFitFromText(shipType, body.lines(), onUnknownLine)
    }
}

private fun EveData.storedFitFromText(shipType: ShipType, lines: List<String>, onUnknownLine: (String) -> Unit): StoredFit {
    // One list for each slot type, so the modules of each rack keep the order of the text.
    val racks = ModuleSlotType.entries.associateWith { mutableListOf<StoredFit.StoredModule>() }
    val subsystems = mutableMapOf<SubsystemType.Kind, StoredFit.StoredSubsystem>()
    val drones = mutableListOf<StoredFit.StoredDroneGroup>()
    val implants = mutableListOf<StoredFit.StoredImplant>()
    val boosters = mutableListOf<StoredFit.StoredBooster>()
    val cargo = mutableListOf<StoredFit.StoredCargoItem>()
    // Drones and cargo items are written alike; the drones are the first group of lines with amounts
    var group = 0
    var dronesGroup: Int? = null
    for (line in lines.map(String::trim)) {
        if (line.isEmpty()) {
            group++
            continue
        }
        val item = parseItemLine(line)
        val type = item?.type
        when {
            item == null -> onUnknownLine(line)
            item.amount != null -> if ((type is DroneType) && cargo.isEmpty() && ((dronesGroup ?: group) == group)) {
                dronesGroup = group
                drones += StoredFit.StoredDroneGroup(type.itemId, size = item.amount, active = true)
            } else {
                cargo += StoredFit.StoredCargoItem(item.type.itemId, item.amount)
            }
            // Each module gets its type's default state, along with the charge written on its line
            // if there is one.
            type is ModuleType -> racks.getValue(type.slotType) +=
                StoredFit.StoredModule(type.itemId, chargeId = item.charge?.itemId, state = type.defaultState)
            // A later subsystem of the same kind replaces an earlier one.
            type is SubsystemType -> subsystems[type.kind] = StoredFit.StoredSubsystem(type.itemId)
            type is ImplantType -> implants += StoredFit.StoredImplant(type.itemId, enabled = true)
            type is BoosterType -> boosters += StoredFit.StoredBooster(type.itemId, enabled = true, emptyList())
            else -> onUnknownLine(line)
        }
    }
    return StoredFit(
        shipTypeId = shipType.itemId,
        subsystems = if (subsystems.size < SubsystemType.Kind.entries.size) null else valueByEnum(subsystems::getValue),
        highSlotRack = racks.getValue(ModuleSlotType.HIGH),
        medSlotRack = racks.getValue(ModuleSlotType.MEDIUM),
        lowSlotRack = racks.getValue(ModuleSlotType.LOW),
        rigs = racks.getValue(ModuleSlotType.RIG),
        droneGroups = drones,
        cargoItems = cargo,
        implants = implants,
        boosters = boosters,
    )
}

package ixlavik.ui.fiteditor

import eve.data.ChargeType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.utils.substringIntOrNull

/**
 * An item as a line of text: `Name, Charge Name` for a module with a charge, `Name xN` for N items; fits as text
 * are made of these lines.
 */
class ItemLine(val type: EveItemType, val charge: ChargeType? = null, val amount: Int? = null)

fun itemLineText(name: String, amount: Int? = null, chargeName: String? = null) =
    name + (chargeName?.let { ", $it" } ?: "") + (amount?.let { " x$it" } ?: "")

fun EveData.parseItemLine(line: String): ItemLine? {
    val amount = line.substringAfterLast(" x", "").substringIntOrNull()
    val names = (if (amount == null) line else line.substringBeforeLast(" x")).split(',', limit = 2).map { it.trim() }
    val type = itemTypes.firstOrNull { it.name == names[0] } ?: return null
    return ItemLine(type, names.getOrNull(1)?.let { name -> chargeTypes.firstOrNull { it.name == name } }, amount)
}

fun EveData.parseItemLines(text: String): List<ItemLine> = text.lines().mapNotNull { parseItemLine(it.trim()) }

/**
 * `[Ship, Name]`, then the racks from low to high, rigs, subsystems, drones, implants, boosters and cargo, each group
 * after an empty line; the export settings leave some of them out.
 */
fun Fit.toText(name: String): String {
    val export = IxlavikContext.settings.fitExport
    val racks = listOf(ModuleSlotType.LOW, ModuleSlotType.MEDIUM, ModuleSlotType.HIGH, ModuleSlotType.RIG).map { slotType ->
        modules.rack(slotType).filterNotNull().map { itemLineText(it.type.name, chargeName = it.loadedCharge?.type?.name) }
    }
    val groups = racks + listOf(
        subsystemByKind?.values?.map { it.type.name }.orEmpty(),
        drones.all.map { itemLineText(it.type.name, it.size) }.takeIf { export.includeDrones }.orEmpty(),
        implants.map { it.type.name }.takeIf { export.includeImplantsAndBoosters }.orEmpty(),
        boosters.map { it.type.name }.takeIf { export.includeImplantsAndBoosters }.orEmpty(),
        cargohold.contents.map { itemLineText(it.type.name, it.amount) }.takeIf { export.includeCargo }.orEmpty(),
    )
    return "[${ship.type.name}, $name]\n\n" + groups.filter { it.isNotEmpty() }.joinToString("\n\n") { it.joinToString("\n") }
}

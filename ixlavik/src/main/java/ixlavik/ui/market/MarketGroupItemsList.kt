/*
 * Lays out a market group's item types as a grid with one row per type. A click picks a row, a
 * double-click activates it, and the picked row is tinted. Each row's cells depend on what kind of
 * item it is. The row helpers build on ItemCells, which puts an icon first, then the name, then up
 * to three right-aligned values, and a copy-name button last. The name's span shrinks by one
 * column for each value, so every row fills the same six columns.
 */
package ixlavik.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.utils.setText
import compose.widgets.GridScope
import compose.widgets.SimpleGrid

import eve.data.Attributes
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.asCapacitorEnergy
import eve.data.asCpu
import eve.data.asPower

import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme.sizes
import ixlavik.ui.IxlavikTheme.textStyles
import ixlavik.ui.SingleLineText

import kotlin.math.roundToInt

/** A row for each of [itemTypes], with the few values its kind of item is chosen by. */
@Composable
internal fun MarketGroupItemsList(
    itemTypes: List<EveItemType>,
    picked: EveItemType?,
    onItemPicked: (EveItemType) -> Unit,
    onItemActivated: (EveItemType) -> Unit,
    modifier: Modifier = Modifier,
) = with(ComposableSingletonsMarketGroupItemsList) {
    // Six columns: icon, name, three value columns and the copy button, with the name taking the
    // width the fixed columns leave.
    SimpleGrid(
        columnSizes = listOf(24.dp, Dp.Unspecified, 48.dp, 48.dp, 52.dp, 24.dp),
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        itemTypes.forEachIndexed { index, itemType ->
            val background = MaterialTheme.colors.primary.copy(alpha = if (itemType == picked) 0.2f else 0f)
            row(
                index = index,
                modifier = Modifier
                    .background(background)
                    .combinedClickable(onDoubleClick = { onItemActivated(itemType) }) { onItemPicked(itemType) },
            ) {
                // Branches are tried in order. A charge gets its own cells only when it has a
                // capacitor bonus; other charges, and any type not matched above, fall to the
                // default cells.
                when {
                    itemType is ShipType -> shipCells(itemType)
                    itemType is DroneType -> droneCells(itemType)
                    itemType is ImplantType -> implantCells(itemType)
                    // Every module type takes one of two paths, chosen by its isRig flag.
                    itemType is ModuleType -> if (itemType.isRig) rigCells(itemType) else moduleCells(itemType)
                    itemType is ChargeType && itemType.hasAttribute(Attributes.capacitorBonus) -> capBoosterChargeCells(itemType)
                    else -> defaultCells(itemType)
                }
            }
        }
    }
}

// A charisma, intelligence, memory, perception or willpower bonus
private fun ImplantType.attributeBonus() = attributeValues.entries.firstOrNull { it.key.id in 175..179 }

/**
 * With one value, the name spans columns 1 to 3 and the value sits in column 4; with none, the
 * name spans columns 1 to 4. Each caller here passes at most three values, which leaves the name
 * at least one column.
 */
@Composable
private fun GridScope.GridRowScope.ItemCells(itemType: EveItemType, vararg values: String) {
    cell(0) { Icons.EveItemType(itemType, Modifier.size(sizes.eveTypeIconSmall)) }
    // The name takes the value columns the item doesn't use
    cell(1, colSpan = 4 - values.size) { SingleLineText(itemType.name) }
    // Value i goes to column 5 - size + i, so two values land in columns 3 and 4, and three land
    // in 2, 3 and 4.
    values.forEachIndexed { index, value ->
        cell(5 - values.size + index, contentAlignment = Alignment.CenterEnd) { SingleLineText(value, style = textStyles.caption) }
    }
    cell(5) {
        // Read here in the composable scope, because the click lambda below isn't composable and
        // can't read a composition local.
        val clipboard = LocalClipboard.current
        // Not an IconButton, whose least size of 48 dp doesn't fit the cell
        Box(Modifier.size(24.dp).clickable { clipboard setText itemType.name }) { ComposableSingletonsMarketGroupItemsList.copyIcon() }
    }
}

@Composable
internal fun GridScope.GridRowScope.ShipItemCells(shipType: ShipType) = with(shipType) {
    // Slot counts are rounded to whole numbers and joined in high, medium, low order, so 8, 5 and
    // 6 give "8/5/6".
    val slots = listOf(Attributes.hiSlots, Attributes.medSlots, Attributes.lowSlots).map { attributeValue(it).roundToInt() }
    val cpu = attributeValue(Attributes.cpuOutput).asCpu(true)
    // CPU, power and slots fill columns 2, 3 and 4, so the slot text gets the wider 52 dp column.
    ItemCells(this, cpu, attributeValue(Attributes.powerOutput).asPower(true), slots.joinToString("/"))
}

/**
 * With no values, the name spans columns 1 to 4.
 */
@Composable
internal fun GridScope.GridRowScope.DefaultItemCells(itemType: EveItemType) = ItemCells(itemType)

@Composable
internal fun GridScope.GridRowScope.AttributeEnhancingImplant(implantType: ImplantType) {
    // The bonus entry is split into its attribute and value. An implant without one falls back to
    // the default row.
    val (attribute, bonus) = implantType.attributeBonus() ?: return DefaultItemCells(implantType)
    // The bonus is rounded to a whole number, and a trailing "Bonus" is cut from the attribute's
    // name before it is shown.
    ItemCells(implantType, "Slot ${implantType.slot}", "+${bonus.roundToInt()} ${attribute.name.removeSuffix("Bonus")}")
}

@Composable
internal fun GridScope.GridRowScope.ModuleItemRow(moduleType: ModuleType) =
    ItemCells(moduleType, moduleType.powerNeed.asPower(true), moduleType.cpuNeed.asCpu(true))

@Composable
internal fun GridScope.GridRowScope.RigItemRow(moduleType: ModuleType) =
    ItemCells(moduleType, "${moduleType.attributeValue(Attributes.upgradeCost).roundToInt()} cal")

@Composable
internal fun GridScope.GridRowScope.CapBoosterChargeItemRow(chargeType: ChargeType) =
    ItemCells(chargeType, chargeType.attributeValue(Attributes.capacitorBonus).asCapacitorEnergy())

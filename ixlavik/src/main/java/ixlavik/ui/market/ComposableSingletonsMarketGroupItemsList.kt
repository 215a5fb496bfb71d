/*
 * Keeps composable lambdas as fields of one object, so each lambda is built once and the same
 * reference is reused on every recomposition. Each row lambda takes one item type and hands it to
 * a single cell composable in the grid row scope.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.ui.Icons

// Shared composable lambdas used by the market group items list for its icon and item row cells.
internal object ComposableSingletonsMarketGroupItemsList {
    internal val copyIcon: @Composable () -> Unit =
        @Composable
        { Icons.Copy() }

    internal val shipCells: @Composable GridScope.GridRowScope.(ShipType) -> Unit =
        {
            ShipItemCells(it)
        }

    /**
     * Drones have no dedicated row and use the same DefaultItemCells as defaultCells.
     */
    internal val droneCells: @Composable GridScope.GridRowScope.(DroneType) -> Unit =
        {
            DefaultItemCells(it)
        }

    internal val implantCells: @Composable GridScope.GridRowScope.(ImplantType) -> Unit =
        {
            AttributeEnhancingImplant(it)
        }

    internal val moduleCells: @Composable GridScope.GridRowScope.(ModuleType) -> Unit =
        {
            ModuleItemRow(it)
        }

    /**
     * Takes the same ModuleType as moduleCells, so picking between the two selects RigItemRow or
     * ModuleItemRow.
     */
    internal val rigCells: @Composable GridScope.GridRowScope.(ModuleType) -> Unit =
        {
            RigItemRow(it)
        }

    internal val capBoosterChargeCells: @Composable GridScope.GridRowScope.(ChargeType) -> Unit =
        {
            CapBoosterChargeItemRow(it)
        }

    /**
     * Accepts any EveItemType, so it can render items with no dedicated lambda here.
     */
    internal val defaultCells: @Composable GridScope.GridRowScope.(EveItemType) -> Unit =
        {
            DefaultItemCells(it)
        }
}

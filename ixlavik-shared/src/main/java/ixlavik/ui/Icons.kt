/*
 * Gathers the program's icons as composables in one object, each passing a fixed content
 * description. Material vectors go through M, which forwards the caller's modifier unchanged and
 * keeps the theme's tint. Drawables go through D, which forces a 24dp size and turns tinting off.
 * The module state, slot, damage and emblem icons pick a drawable from a list by position, so each
 * list's order must follow its index or enum order. EveItemType draws no image at all but a
 * coloured rounded square.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons.AutoMirrored
import androidx.compose.material.icons.Icons.Outlined
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import eve.data.*

import ixlavik.sharedapp.generated.resources.*
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * The drawables are placeholders (one solid shape each): a button showing only one must also show a word.
 */
object Icons {
    // Untinted: the colour tells the placeholders apart
    @Composable
    private fun D(res: DrawableResource, description: String, modifier: Modifier) =
        Icon(painterResource(res), description, modifier.size(24.dp), tint = Color.Unspecified)

    /**
     * The size is left to Icon's default, and a null description makes the icon decorative, with
     * no content description for accessibility.
     */
    @Composable
    private fun M(image: ImageVector, description: String?, modifier: Modifier) = Icon(image, description, modifier)

    @Composable fun EnableAll(modifier: Modifier = Modifier) = M(Outlined.DoneAll, "Enable all", modifier)
    @Composable fun DisableAll(modifier: Modifier = Modifier) = M(Outlined.RemoveDone, "Disable all", modifier)
    @Composable fun EveItemInfo(modifier: Modifier = Modifier) = M(Outlined.Info, "Info", modifier)
    @Composable fun Copy(modifier: Modifier = Modifier) = M(Outlined.ContentCopy, "Copy", modifier)
    @Composable fun Edit(modifier: Modifier = Modifier) = M(Outlined.Edit, "Edit", modifier)
    @Composable fun Hashtag(modifier: Modifier = Modifier) = M(Outlined.Tag, "Tags", modifier)
    @Composable fun Prices(modifier: Modifier = Modifier) = M(Outlined.AttachMoney, "Prices", modifier)
    @Composable fun LoadCharges(modifier: Modifier = Modifier) = M(Outlined.BatteryChargingFull, "Charges", modifier)
    @Composable fun MoveUp(modifier: Modifier = Modifier) = M(Outlined.ArrowUpward, "Move up", modifier)
    @Composable fun MoveDown(modifier: Modifier = Modifier) = M(Outlined.ArrowDownward, "Move down", modifier)
    @Composable fun Cut(modifier: Modifier = Modifier) = M(Outlined.ContentCut, "Cut", modifier)
    @Composable fun Paste(modifier: Modifier = Modifier) = M(Outlined.ContentPaste, "Paste", modifier)
    @Composable fun EditMutation(modifier: Modifier = Modifier) = M(Outlined.Transform, "Mutate", modifier)
    @Composable fun RevertMutation(modifier: Modifier = Modifier) = M(Outlined.Restore, "Revert", modifier)
    @Composable fun OpenInNew(modifier: Modifier = Modifier) = M(AutoMirrored.Outlined.OpenInNew, "Open", modifier)
    @Composable fun Close(modifier: Modifier = Modifier) = M(Outlined.Close, "Close", modifier)
    /**
     * The only icon whose description comes from the caller; passing null gives it no content
     * description.
     */
    @Composable fun Search(description: String?, modifier: Modifier = Modifier) = M(Outlined.Search, description, modifier)

    /**
     * Each drawable icon below is a single untinted placeholder shape at a fixed 24dp, so a button
     * that shows one needs a visible word beside it.
     */
    @Composable fun AddToCargo(modifier: Modifier = Modifier) = D(Res.drawable.add_to_cargo, "Add to cargo", modifier)
    @Composable fun CopyWithOptions(modifier: Modifier = Modifier) = D(Res.drawable.copy_with_options, "Copy", modifier)
    @Composable fun Delete(modifier: Modifier = Modifier) = D(Res.drawable.delete, "Delete", modifier)
    @Composable fun Duplicate(modifier: Modifier = Modifier) = D(Res.drawable.duplicate, "Duplicate", modifier)
    @Composable fun PlusOne(modifier: Modifier = Modifier) = D(Res.drawable.plus_one, "Add one", modifier)
    @Composable fun MinusOne(modifier: Modifier = Modifier) = D(Res.drawable.minus_one, "Remove one", modifier)
    @Composable fun PackForBattle(modifier: Modifier = Modifier) = D(Res.drawable.pack_for_battle, "Pack", modifier)
    @Composable fun OptimizeFit(modifier: Modifier = Modifier) = D(Res.drawable.optimize, "Optimize", modifier)
    @Composable fun SpoolupCycles(modifier: Modifier = Modifier) = D(Res.drawable.spoolup_cycles, "Spool-up", modifier)
    @Composable fun DroneSlot(modifier: Modifier = Modifier) = D(Res.drawable.slot_drone, "Drone slot", modifier)

    // index: 0 offline, 1 online, 2 active, 3 overloaded
    @Composable
    fun ModuleState(index: Int, modifier: Modifier = Modifier) =
        D(with(Res.drawable) { listOf(item_offline, item_online, item_active, item_overloaded)[index] }, "State", modifier)

    /**
     * The list holds the four normal slots and then the four thin ones in the same order, and the
     * index is the ordinal plus 4 when thin. For example, MEDIUM thin gives 1 + 4 = 5, which is
     * slot_medium_thin; this only holds while ModuleSlotType is declared high, medium, low, rig.
     */
    @Composable
    fun ModuleSlot(slotType: ModuleSlotType, thin: Boolean = false, modifier: Modifier = Modifier) = with(Res.drawable) {
        val slots = listOf(slot_high, slot_medium, slot_low, slot_rig, slot_high_thin, slot_medium_thin, slot_low_thin, slot_rig_thin)
        D(slots[slotType.ordinal + (if (thin) 4 else 0)], "Slot", modifier)
    }

    /**
     * The list is indexed by ordinal, so it must follow DamageType's declared order; the
     * description is the type's display name.
     */
    @Composable
    fun Damage(type: DamageType, modifier: Modifier = Modifier) =
        D(with(Res.drawable) { listOf(dmg_em, dmg_thermal, dmg_kinetic, dmg_explosive)[type.ordinal] }, type.displayName, modifier)

    // index: 0 AG7, 1 ATXXI, 2 doctrine
    @Composable
    fun Emblem(index: Int, modifier: Modifier = Modifier) = D(with(Res.drawable) { listOf(ag7, atxxi, doctrine)[index] }, "Emblem", modifier)

    // A small solid shape, coloured by the kind of item
    @Composable
    fun EveItemType(type: EveItemType, modifier: Modifier = Modifier) {
        // The first matching type check picks the colour, given as a packed ARGB long for
        // Color(Long), and any other kind of item falls back to the last colour.
        val color = when (type) {
            is ShipType -> 0xFF455A64
            is ModuleType -> 0xFF5C6BC0
            is ChargeType -> 0xFFFFA000
            is DroneType -> 0xFF00838F
            is ImplantType -> 0xFFAD1457
            is BoosterType -> 0xFF7CB342
            else -> 0xFF8D6E63
        }
        // The modifier order matters: size 24dp, then 3dp padding, then the background, so the
        // coloured shape is an 18dp square with 25% rounded corners inside a 24dp box.
        Spacer(modifier.size(24.dp).padding(3.dp).background(Color(color), RoundedCornerShape(25)))
    }
}

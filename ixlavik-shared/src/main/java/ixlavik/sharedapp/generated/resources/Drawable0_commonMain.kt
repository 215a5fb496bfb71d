/*
 * Declares one lazily built DrawableResource for each image in the drawable directory, as
 * extension properties on Res.drawable, plus a function that registers them all by name in a
 * caller's map. Every property pairs an id of the form drawable:name with one path: the MD prefix,
 * then drawable/name and the file extension. A property is built on its first read and reused
 * after that. Listing them all through _collectCommonMainDrawable0Resources therefore creates
 * every one.
 */
package ixlavik.sharedapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix for every item path below. It is the same literal that Res.readBytes and Res.getUri
 * prepend, so drawable/ag7.png points to the same file whether it comes from a DrawableResource
 * here or is passed to those functions. Changing one copy without the other would split the two
 * routes.
 */
@OptIn(ExperimentalResourceApi::class)
private const val MD: String = "composeResources/ixlavik.sharedapp.generated.resources/"

/**
 * The lazy delegate builds this resource on the first read of Res.drawable.add_to_cargo and
 * returns that same instance afterwards. The default lazy mode synchronizes the first build across
 * threads. The empty qualifier set gives the single item no locale, theme or density to match, so
 * it is the only candidate whenever this resource is resolved.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.add_to_cargo: DrawableResource by 
      lazy { DrawableResource("drawable:add_to_cargo", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/add_to_cargo.xml", -1, -1),
    )) }

/**
 * The id keeps the drawable: prefix and drops the file extension, while the path carries it (.png
 * here, .xml above). When a file is renamed or converted, both must be updated by hand, because
 * nothing here checks that the path exists.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.ag7: DrawableResource by 
      lazy { DrawableResource("drawable:ag7", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/ag7.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.atxxi: DrawableResource by 
      lazy { DrawableResource("drawable:atxxi", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/atxxi.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.copy_with_options: DrawableResource by 
      lazy { DrawableResource("drawable:copy_with_options", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/copy_with_options.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.delete: DrawableResource by 
      lazy { DrawableResource("drawable:delete", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/delete.xml", -1, -1),
    )) }

/**
 * The four dmg_ entries differ only in name and path. Each is its own lazy instance, so reading
 * one does not build the others.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.dmg_em: DrawableResource by 
      lazy { DrawableResource("drawable:dmg_em", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/dmg_em.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.dmg_explosive: DrawableResource by 
      lazy { DrawableResource("drawable:dmg_explosive", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/dmg_explosive.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.dmg_kinetic: DrawableResource by 
      lazy { DrawableResource("drawable:dmg_kinetic", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/dmg_kinetic.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.dmg_thermal: DrawableResource by 
      lazy { DrawableResource("drawable:dmg_thermal", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/dmg_thermal.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.doctrine: DrawableResource by 
      lazy { DrawableResource("drawable:doctrine", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/doctrine.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.duplicate: DrawableResource by 
      lazy { DrawableResource("drawable:duplicate", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/duplicate.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.item_active: DrawableResource by 
      lazy { DrawableResource("drawable:item_active", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/item_active.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.item_offline: DrawableResource by 
      lazy { DrawableResource("drawable:item_offline", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/item_offline.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.item_online: DrawableResource by 
      lazy { DrawableResource("drawable:item_online", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/item_online.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.item_overloaded: DrawableResource by 
      lazy { DrawableResource("drawable:item_overloaded", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/item_overloaded.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.minus_one: DrawableResource by 
      lazy { DrawableResource("drawable:minus_one", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/minus_one.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.optimize: DrawableResource by 
      lazy { DrawableResource("drawable:optimize", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/optimize.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.pack_for_battle: DrawableResource by 
      lazy { DrawableResource("drawable:pack_for_battle", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/pack_for_battle.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.plus_one: DrawableResource by 
      lazy { DrawableResource("drawable:plus_one", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/plus_one.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.slot_drone: DrawableResource by 
      lazy { DrawableResource("drawable:slot_drone", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/slot_drone.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.slot_high: DrawableResource by 
      lazy { DrawableResource("drawable:slot_high", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/slot_high.png", -1, -1),
    )) }

/**
 * Every slot_ image except slot_drone has a _thin counterpart with its own id and file. They are
 * separate resources, and nothing here links a slot to its thin form.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.slot_high_thin: DrawableResource by 
      lazy { DrawableResource("drawable:slot_high_thin", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/slot_high_thin.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.slot_low: DrawableResource by 
      lazy { DrawableResource("drawable:slot_low", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/slot_low.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.slot_low_thin: DrawableResource by 
      lazy { DrawableResource("drawable:slot_low_thin", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/slot_low_thin.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.slot_medium: DrawableResource by 
      lazy { DrawableResource("drawable:slot_medium", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/slot_medium.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.slot_medium_thin: DrawableResource by 
      lazy { DrawableResource("drawable:slot_medium_thin", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/slot_medium_thin.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.slot_rig: DrawableResource by 
      lazy { DrawableResource("drawable:slot_rig", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/slot_rig.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.slot_rig_thin: DrawableResource by 
      lazy { DrawableResource("drawable:slot_rig_thin", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/slot_rig_thin.png", -1, -1),
    )) }

/**
 * This is the last property in name order. A new drawable must also be added to the map in the
 * function below, or lookups by name will miss it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.spoolup_cycles: DrawableResource by 
      lazy { DrawableResource("drawable:spoolup_cycles", setOf(
            ResourceItem(setOf(),
      "${MD}drawable/spoolup_cycles.xml", -1, -1),
    )) }

/**
 * Fills the caller's map with every drawable declared above, keyed by the bare name without the
 * drawable: prefix, so add_to_cargo maps to the resource whose id is drawable:add_to_cargo. It
 * adds 29 entries and uses put, so an existing key is replaced rather than kept. Reading each
 * property triggers its lazy build. The InternalResourceApi marker means callers must opt in as
 * well.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys follow the same alphabetical order as the declarations, so a missing or misspelled entry
  // is easy to spot against the list above.
  map.put("add_to_cargo", Res.drawable.add_to_cargo)
  map.put("ag7", Res.drawable.ag7)
  map.put("atxxi", Res.drawable.atxxi)
  map.put("copy_with_options", Res.drawable.copy_with_options)
  map.put("delete", Res.drawable.delete)
  map.put("dmg_em", Res.drawable.dmg_em)
  map.put("dmg_explosive", Res.drawable.dmg_explosive)
  map.put("dmg_kinetic", Res.drawable.dmg_kinetic)
  map.put("dmg_thermal", Res.drawable.dmg_thermal)
  map.put("doctrine", Res.drawable.doctrine)
  map.put("duplicate", Res.drawable.duplicate)
  map.put("item_active", Res.drawable.item_active)
  map.put("item_offline", Res.drawable.item_offline)
  map.put("item_online", Res.drawable.item_online)
  map.put("item_overloaded", Res.drawable.item_overloaded)
  map.put("minus_one", Res.drawable.minus_one)
  map.put("optimize", Res.drawable.optimize)
  map.put("pack_for_battle", Res.drawable.pack_for_battle)
  map.put("plus_one", Res.drawable.plus_one)
  map.put("slot_drone", Res.drawable.slot_drone)
  map.put("slot_high", Res.drawable.slot_high)
  map.put("slot_high_thin", Res.drawable.slot_high_thin)
  map.put("slot_low", Res.drawable.slot_low)
  map.put("slot_low_thin", Res.drawable.slot_low_thin)
  map.put("slot_medium", Res.drawable.slot_medium)
  map.put("slot_medium_thin", Res.drawable.slot_medium_thin)
  map.put("slot_rig", Res.drawable.slot_rig)
  map.put("slot_rig_thin", Res.drawable.slot_rig_thin)
  // A key here that differs from its property name would still compile, so the string and the
  // property must be edited together.
  map.put("spoolup_cycles", Res.drawable.spoolup_cycles)
}

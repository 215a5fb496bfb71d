/*
 * Builds the text and tooltip of an item's effect cell. Each entry point wraps the item in an
 * AffectingItemInfo and collects an ordered list of sources: DPS, the item's own values taken from
 * PROPERTY_ROWS, and sources for each property its applied effects change. appliedEffectSources
 * keeps a set of claimed properties, so a property already covered by an earlier source gets no
 * second line; this makes the order of checks and of PROPERTY_ROWS decide which description wins.
 * Implants whose modifiers match a known attribute and skill use IMPLANT_SOURCES instead, with the
 * first matching source as the main one.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.Attribute
import eve.data.AttributeModifier.Operation
import eve.data.Attributes
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.asDps
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge
import ixlavik.fitting.DroneEffect
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Implant
import ixlavik.fitting.Module
import ixlavik.fitting.ModuleEffect
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.Ship
import ixlavik.fitting.dpsPattern
import ixlavik.fitting.isLauncher
import ixlavik.fitting.isTurret
import ixlavik.ui.widgets.TextAndTooltip

/**
 * No context effect, so the effects shown are those the module applies to its own fit.
 */
@Composable
fun displayedModuleEffect(fit: Fit, module: Module) = ModuleInfo(fit, module).displayedItemEffect()

@Composable
fun displayedDroneGroupEffect(fit: Fit, droneGroup: DroneGroup) = DroneGroupInfo(fit, droneGroup).displayedItemEffect()

/**
 * Falls back to the general path only when none of the implant's modifiers match IMPLANT_SOURCES.
 */
@Composable
fun displayedImplantEffect(fit: Fit, implant: Implant): TextAndTooltip? {
    val info = ItemInfo(fit, implant)
    // Keyed on the implant type, so the lookup is redone only when the type changes.
    val sources = remember(implant.type) { implantEffectSources(implant.type) }
    return if (sources.isEmpty()) info.displayedItemEffect() else info.withMergedMainSource(sources.first(), sources.drop(1))
}

// A charge, booster, subsystem or environment
@Composable
fun displayedItemEffect(fit: Fit, item: EveItem<*>) = ItemInfo(fit, item).displayedItemEffect()

// Null for remote effects other than projected modules and drones
@Composable
fun displayedRemoteEffect(fit: Fit, remoteEffect: RemoteEffect): TextAndTooltip? = when (remoteEffect) {
    is ModuleEffect -> ModuleInfo(fit, remoteEffect.module, remoteEffect).displayedItemEffect()
    is DroneEffect -> DroneGroupInfo(fit, remoteEffect.droneGroup, remoteEffect).displayedItemEffect()
    else -> null
}

// The item's DPS and own values (e.g. a repairer's amount), then its effects
@Composable
private fun <T : AffectingItemInfo> T.displayedItemEffect(): TextAndTooltip? {
    val item = affectingItem
    // For a remote effect, contextEffect selects the effects this item applies to the other fit.
    val appliedEffects = item.appliedEffectsByTargetProperty(contextEffect)
    // Recomputed whenever the fit, the item or the applied effects change. DPS always comes first,
    // then own values, then the applied-effect sources.
    val sources = remember(fit, item, appliedEffects) { listOf(DPS) + ownValueSources(item) + appliedEffectSources(fit, item, appliedEffects) }
    return withoutMainSource(sources = sources)
}

/**
 * Only modules and drone groups have a DPS pattern; zero or missing total damage gives null, which
 * leaves the line out.
 */
private val DPS = ownValueSource<AffectingItemInfo>("DPS") {
    when (val item = it.affectingItem) {
        is Module -> item.dpsPattern
        is DroneGroup -> item.dpsPattern
        else -> null
    }?.totalDamage?.takeIf { it > 0 }?.asDps()
}

// [find] picks the property an item's effects change; [ownProperty] is the item's own where it is the effect
private class PropertyRow(
    val description: String,
    val formatter: ValueFormatter,
    val find: PropertyGetter,
    val ownProperty: (EveItem<*>) -> AttributeProperty<*>? = { null },
) {
    // Built once per row and has no missing text, so a row whose find returns null adds nothing.
    val affected = AppliedEffectSource(description, find, formatter)
}

/**
 * find searches the fit's modules, charges and drones, keeping only instances of I;
 * row<EveItem<*>> therefore searches all three. ownProperty is null when the item is not an I,
 * when no ownProperty getter is given, or when filter rejects the item. Both getters must return
 * an AttributeProperty or null.
 */
private inline fun <reified I : EveItem<*>> row(
    description: String,
    noinline formatter: ValueFormatter,
    noinline property: (I) -> Any?,
    noinline ownProperty: ((I) -> Any?)? = null,
    noinline filter: (I) -> Boolean = { true },
) = PropertyRow(
    description = description,
    formatter = formatter,
    find = { fit, keys ->
        val items = fit.modules.all + fit.modules.charges + fit.drones.all
        CommonEffectSources.anyAffectedProperty(items.filterIsInstance<I>(), keys, filter, property)
    },
    ownProperty = { item -> (item as? I)?.let { (ownProperty?.invoke(it) as AttributeProperty<*>?)?.takeIf { _ -> filter(it) } } },
)

/**
 * Reads the global eve data each time the predicate runs.
 */
private fun moduleFilter(filter: (EveData, ModuleType) -> Boolean): (Module) -> Boolean = { filter(IxlavikContext.eveData, it.type) }

/**
 * Null unless the item's type has the neutralizer attribute, so items without it are skipped
 * rather than read.
 */
private fun neutralizedEnergy(item: EveItem<*>) = Attributes.energyNeutralizerAmount.takeIf(item.type::hasAttribute)?.let(item::property)

// Earlier rows take precedence over later ones with the same property
private val PROPERTY_ROWS = with(Formatters) {
    // Where a filtered row and an unfiltered row share a property, the filtered row is listed
    // first, so its description wins for the modules it accepts. The unfiltered row covers the
    // rest. Rows given no ownProperty contribute only applied-effect lines.
    listOf(
        row<Module>("shield boost amount", hitPoints, ShieldHpBoostedRef, ShieldHpBoostedGetter, moduleFilter(ShieldBoostAmountFilter)),
        row<Module>("remote shield boost amount", hitPoints, ShieldHpBoostedRef, ShieldHpBoostedGetter, moduleFilter(RemoteShieldBoosterRef)),
        row<Module>("remote armor repair amount", hitPoints, UnchargedArmorHpRepairedRef, UnchargedArmorHpRepairedRef, moduleFilter(TriageRemoteArmorRepairerRef)),
        row<Module>("armor repair amount", hitPoints, UnchargedArmorHpRepairedRef, UnchargedArmorHpRepairedRef),
        row<Module>("energy transferred", capacitorEnergy, EnergyTransferredRef, EnergyTransferredRef, moduleFilter(RemoteCapacitorTransmitterRef)),
        row<Charge>("energy neutralized", capacitorEnergy, ChargeEnergyNeutralizedRef, ChargeEnergyNeutralizedRef),
        row<EveItem<*>>("energy neutralized", capacitorEnergy, ::neutralizedEnergy, ::neutralizedEnergy),
        row<Module>("speed factor", percentage, RapidDeploymentSpeedFactorRef, RapidDeploymentSpeedFactorRef),
        row<Module>("warp disruption range", distance, optimalRangeProperty, filter = moduleFilter(WarpScramblerRangeFilter)),
        row<Module>("targeting range dampening", percentage, TargetingRangeDampeningGetter, TargetingRangeDampeningGetter),
        row<Module>("scan resolution dampening", percentage, ScanResolutionDampeningGetter, ScanResolutionDampeningGetter),
        row<Module>("target painter effectiveness", percentage, TargetPainterEffectivenessGetter, TargetPainterEffectivenessGetter),
        row<Module>("targeting delay after decloaking", time, DecloakTargetingDelayGetter, DecloakTargetingDelayGetter),
        row<Module>("virus coherence", number, moduleVirusCoherence, moduleVirusCoherence),
        row<Module>("access difficulty bonus", percentage, accessDifficultyBonusProperty, accessDifficultyBonusProperty),
        row<Module>("command burst duration", time, Module::buffDuration),
        row<Module>("activation cost", capacitorEnergy, capacitorNeedProperty),
        row<Module>("CPU need", number, cpuNeedProperty),
        row<Module>("powergrid need", number, modulePowerNeed),
        row<Module>("activation duration", time, filteredModuleDurationProperty),
        row<Module>("scan time", time, ScanTimeGetter),
        row<Module>("optimal range", distance, optimalRangeProperty),
        row<Module>("falloff range", distance, falloffRangeProperty),
        row<Module>("tracking speed", number, moduleTrackingSpeed),
        PropertyRow("missile damage", number, CommonEffectSources::anyAffectedChargeDamage),
        row<Charge>("probe scan time", time, ProbeScanTimeRef, ProbeScanTimeGetter) { it.baseScanRange != null },
        row<Charge>("probe scan range", distance, BaseScanRangeRef, BaseScanRangeRef),
        row<Charge>("probe sensor strength", number, BaseScanSensorStrengthRef, ScanSensorStrengthGetter),
        row<Charge>("probe scan deviation", distance, MaxScanDeviationRef, ScanDeviationGetter),
        row<Charge>("missile velocity", speed, SiegeModuleMissileVelocityRef, MissileVelocityGetter),
        row<Charge>("missile flight time", time, MissileFlightTimeRef, MissileFlightTimeGetter),
        row<Charge>("missile explosion radius", distance, MissileExplosionRadiusRef),
        row<Charge>("bomb explosion range", distance, BombExplosionRangeRef),
        row<Charge>("breacher pod damage duration", time, BreacherPodDamageDurationRef),
        row<Charge>("breacher pod damage per second", number, BreacherPodFlatDpsRef),
        row<Charge>("breacher pod hull damage per second", percentage, BreacherPodHpPercentageDpsRef),
        row<DroneGroup>("drone mining amount", number, AffectedMiningAmountRef, AffectedMiningAmountRef),
        row<DroneGroup>("drone cycle time", time, AffectedDurationRef),
        row<DroneGroup>("drone damage", number, SentryDamageGetter),
    )
}

/**
 * distinctBy keeps the earliest row for each property. Example: a module accepted by the remote
 * armor filter matches both armor rows with the same property, so only "remote armor repair
 * amount" is shown. The property's value must be a Double for the cast, and it is formatted
 * without a sign.
 */
private fun ownValueSources(item: EveItem<*>) = PROPERTY_ROWS
    .mapNotNull { row -> row.ownProperty(item)?.let { row to it } }
    .distinctBy { it.second }
    .map { (row, property) -> ownValueSource<AffectingItemInfo>(row.description) { row.formatter(property.value as Double, false) } }

/**
 * Tries, in order, an affected turret damage multiplier, then an affected charge damage, then the
 * ship's own damage multiplier.
 */
private val WEAPON_DPS = DpsEffectSource("weapon DPS", "No weapons affected") { fit, keys ->
    CommonEffectSources.anyAffectedModuleProperty(fit, keys, Module::damageMultiplier)
        ?: CommonEffectSources.anyAffectedChargeDamage(fit, keys)
        // A property no effect changes leaves the damage as it is
        ?: fit.ship.property(Attributes.damageMultiplier)
}

// Resistances, EHP, DPS, missile range, the rows, then one source per other attribute
private fun appliedEffectSources(fit: Fit, item: EveItem<*>, appliedEffects: AppliedEffectsByProperty) = buildList {
    val keys = appliedEffects.keys
    // Properties already covered by a source; any later row or generic source that would show one
    // of them is skipped.
    val claimed = mutableSetOf<AttributeProperty<*>>()
    for (defense in fit.defenses.all) {
        val name = defense.name.lowercase()
        if (defense.resonances.values.any { it in keys }) {
            // The third argument is true only for modules that have a maximum number of adaptation
            // cycles.
            add(MultipleResistancesEffectSource("$name resistances", { defense }, (item as? Module)?.maxAdaptationCycles != null))
            // Every resonance of the layer is claimed, including unaffected ones, so no row shows
            // a single resistance.
            claimed += defense.resonances.values
        }
        // Subsystems add zero of attributes they lack
        val hpEffects = appliedEffects[defense.hp].orEmpty()
        // An EHP line needs at least one non-zero effect, and all effects must be additions or
        // subtractions. Zero-only effects add nothing; any multiplying effect leaves the HP
        // property to the generic sources.
        if (hpEffects.any { it.magnitude != 0.0 } && hpEffects.all { (it.operation == Operation.ADD) || (it.operation == Operation.SUBTRACT) }) {
            add(AbsoluteEhpEffectSource("$name EHP") { defense })
            claimed += defense.hp
        }
    }
    // Modules without an activation duration fail the check instead of being compared.
    if (fit.modules.all.any { (it.type.isTurret || it.type.isLauncher) && ((it.activationDuration ?: return@any false) in keys) }) add(WEAPON_DPS)
    // These checks claim nothing, so the missile velocity and flight time rows can still appear as
    // well.
    if (listOf(Charge::missileVelocity, Charge::missileFlightTime).any { CommonEffectSources.anyAffectedChargeProperty(fit, keys, it) != null }) {
        add(MissileFlightDistanceEffectSource())
    }
    val damage = Attributes.damage.values
    for (row in PROPERTY_ROWS) {
        // A row is skipped if it finds nothing or if the property it finds is already claimed.
        val found = row.find(fit, keys)?.takeIf { it !in claimed } ?: continue
        add(row.affected)
        // The row stands for its attribute(s) on every item of the kind
        keys.filterTo(claimed) {
            (it.item.javaClass == found.item.javaClass) && ((it.attribute == found.attribute) || ((it.attribute in damage) && (found.attribute in damage)))
        }
    }
    // Attributes appear in the order of the item's effects and their modifiers; this order ranks
    // the remaining sources.
    val modifiedAttributes = item.type.effects.flatMap { effect -> effect.modifiers.map { it.modifiedAttribute } }
    // Attributes the item's own effects don't name (booster side effects) go last
    val others = keys.filter { it !in claimed }.distinctBy { it.attribute to it.item.type.groupId }
    // indexOf gives -1 for unnamed attributes; toUInt turns that into 4294967295, so those
    // attributes sort after all named ones. The sort is stable, so ties keep the order of the
    // keys.
    for (property in others.sortedBy { modifiedAttributes.indexOf(it.attribute).toUInt() }) {
        val attribute = property.attribute
        val groupId = property.item.type.groupId
        // Ship attributes get no prefix; attributes of other items are prefixed with their group
        // name, and the whole text is lowercased.
        val owner = if (property.item is Ship) "" else "${property.item.type.groupName} "
        // Picks the first affected property with the same attribute and group, so this source
        // finds its property again on any later recomposition.
        add(AppliedEffectSource("$owner${attribute.displayName}".lowercase(), { _, affected ->
            affected.firstOrNull { (it.attribute == attribute) && (it.item.type.groupId == groupId) }
        }, Formatters.number))
    }
}

// The [ImplantEffectSources] by the attribute and the skill that an implant's modifier targets
private val IMPLANT_SOURCES: Map<Attribute<*>, Map<Int, AppliedEffectSource>> = with(ImplantEffectSources) {
    // Keyed by skill type id, and used for both the warfare buff duration and the warfare buff
    // value.
    val mindlinks = mapOf(
        3350 to MINDLINK_SHIELD_BONUS, 20494 to MINDLINK_ARMOR_BONUS, 3349 to MINDLINK_SKIRMISH_BONUS, 20495 to MINDLINK_INFORMATION_BONUS,
    )
    val missileDamage = mapOf(
        3320 to ROCKET_DAMAGE, 3321 to LIGHT_MISSILE_DAMAGE, 3324 to HEAVY_MISSILE_DAMAGE, 25719 to HEAVY_ASSAULT_MISSILE_DAMAGE,
        3326 to CRUISE_MISSILE_DAMAGE, 3325 to TORPEDO_DAMAGE, 32435 to XL_TORPEDO_DAMAGE,
    )
    // Shared by the duration and virus coherence entries, so both skills map to the same sources.
    val analyzers = listOf(21718, 13278)
    with(Attributes) {
        // Every damage attribute maps to the same missile damage table.
        damage.values.associateWith { missileDamage } + mapOf(
            capacitorNeed to mapOf(
                3435 to PROPULSION_JAMMING_CAPACITOR_NEED, 3433 to SENSOR_LINKING_CAPACITOR_NEED, 19921 to TARGET_PAINTING_CAPACITOR_NEED,
                3434 to WEAPON_DISRUPTION_CAPACITOR_NEED, 3450 to AFTERBURNER_CAPACITOR_NEED, 3454 to MICROWARPDRIVE_CAPACITOR_NEED,
                3422 to SHIELD_EMISSION_CAPACITOR_NEED, 24571 to SHIELD_EMISSION_CAPACITOR_NEED,
            ),
            cpu to mapOf(3424 to ENERGY_GRID_UPGRADES_CPU_NEED),
            duration to mapOf(3325 to SMARTBOMB_DURATION, 3450 to AFTERBURNER_DURATION, 25863 to SALVAGER_CYCLE_DURATION) +
                analyzers.associateWith { DATA_AND_RELIC_ANALYZER_CYCLE_DURATION },
            virusCoherence to analyzers.associateWith { DATA_AND_RELIC_ANALYZER_VIRUS_COHERENCE },
            damageMultiplier to mapOf(
                3301 to SMALL_HYBRID_WEAPONS_DAMAGE, 3302 to SMALL_PROJECTILE_WEAPONS_DAMAGE, 3303 to SMALL_ENERGY_WEAPONS_DAMAGE,
                3304 to MEDIUM_HYBRID_WEAPONS_DAMAGE, 3305 to MEDIUM_PROJECTILE_WEAPONS_DAMAGE, 3306 to MEDIUM_ENERGY_WEAPONS_DAMAGE,
                3307 to LARGE_HYBRID_WEAPONS_DAMAGE, 3308 to LARGE_PROJECTILE_WEAPONS_DAMAGE, 3309 to LARGE_ENERGY_WEAPONS_DAMAGE,
            ),
            maxVelocity to mapOf(3323 to DEFENDER_MISSILE_VELOCITY),
            aoeCloudSize to mapOf(3322 to AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS),
            speedFactor to mapOf(3450 to PROPMOD_SPEED_FACTOR_BONUS, 3454 to PROPMOD_SPEED_FACTOR_BONUS),
            warfareBuffDuration to mindlinks,
            warfareBuffValue to mindlinks,
        )
    }
}

/**
 * Modifiers without a skill, or with an unknown pair of attribute and skill, are dropped. distinct
 * removes a source reached by several modifiers, for example a mindlink matching both the buff
 * duration and the buff value. The order of the effects is kept, so the first source becomes the
 * main one.
 */
private fun implantEffectSources(type: ImplantType) = type.effects
    .flatMap { it.modifiers }
    .mapNotNull { modifier -> modifier.skillTypeId?.let { IMPLANT_SOURCES[modifier.modifiedAttribute]?.get(it) } }
    .distinct()

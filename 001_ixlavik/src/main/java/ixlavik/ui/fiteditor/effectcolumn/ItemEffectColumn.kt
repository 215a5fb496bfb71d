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
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Booster
import ixlavik.fitting.Charge
import ixlavik.fitting.DroneEffect
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Environment
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Implant
import ixlavik.fitting.Module
import ixlavik.fitting.ModuleEffect
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.Ship
import ixlavik.fitting.Subsystem
import ixlavik.fitting.dpsPattern
import ixlavik.fitting.isLauncher
import ixlavik.fitting.isTurret
import ixlavik.ui.widgets.TextAndTooltip

// The effect column (column 6) of each item kind's row.

@Composable
fun displayedModuleEffect(fit: Fit, module: Module): TextAndTooltip? =
    ModuleInfo(fit, module).displayedItemEffect(durationSource = MODULE_DURATION_PROPERTY)

@Composable
fun displayedChargeEffect(fit: Fit, charge: Charge): TextAndTooltip? = ChargeInfo(fit, charge).displayedItemEffect()

@Composable
fun displayedDroneGroupEffect(fit: Fit, droneGroup: DroneGroup): TextAndTooltip? =
    DroneGroupInfo(fit, droneGroup).displayedItemEffect()

@Composable
fun displayedImplantEffect(fit: Fit, implant: Implant): TextAndTooltip? {
    val info = ImplantInfo(fit, implant)
    val sources = remember(implant.type) { implantEffectSources(implant.type) }
    // Implants the sources don't describe show their effects like any other item
    return if (sources.isEmpty()) info.displayedItemEffect()
    else info.withMergedMainSource(sources.first(), sources.drop(1))
}

@Composable
fun displayedBoosterEffect(fit: Fit, booster: Booster): TextAndTooltip? = BoosterInfo(fit, booster).displayedItemEffect()

@Composable
fun displayedSubsystemEffect(fit: Fit, subsystem: Subsystem): TextAndTooltip? =
    SubsystemInfo(fit, subsystem).displayedItemEffect()

@Composable
fun displayedEnvironmentEffect(fit: Fit, environment: Environment): TextAndTooltip? =
    EnvironmentInfo(fit, environment).displayedItemEffect()

/**
 * The effect on [fit] of a projected module or drone group; null for other remote effects.
 */
@Composable
fun displayedRemoteEffect(fit: Fit, remoteEffect: RemoteEffect): TextAndTooltip? = when (remoteEffect) {
    is ModuleEffect -> ModuleInfo(fit, remoteEffect.module, remoteEffect).displayedItemEffect()
    is DroneEffect -> DroneGroupInfo(fit, remoteEffect.droneGroup, remoteEffect).displayedItemEffect()
    else -> null
}

/**
 * The item's own effect values first (e.g. a repairer's amount), then its effects on the fit.
 */
@Composable
private fun <T : AffectingItemInfo> T.displayedItemEffect(
    durationSource: DisplayedEffectSource<in T>? = null,
): TextAndTooltip? {
    val item = affectingItem
    val ownSources = remember(item) { ownValueSources(item) }
    val appliedEffects = item.appliedEffectsByTargetProperty(contextEffect)
    val appliedEffectSources = remember(fit, item, appliedEffects) { appliedEffectSources(fit, item, appliedEffects) }
    return withoutMainSource(
        sources = buildList<DisplayedEffectSource<in T>> {
            if ((item is Module && item.isWeapon) || (item is DroneGroup && item.type.damagePattern != null)) {
                add(DPS)
            }
            addAll(ownSources)
            // An amount per cycle goes with its cycle time
            if ((durationSource != null) && ownSources.isNotEmpty()) add(durationSource)
            addAll(appliedEffectSources)
        },
    )
}

private val Module.isWeapon get() = type.isTurret || type.isLauncher

private val DPS = ownValueSource<AffectingItemInfo>("DPS") { info ->
    when (val item = info.affectingItem) {
        is Module -> item.dpsPattern
        is DroneGroup -> item.dpsPattern
        else -> null
    }?.totalDamage?.asDps()
}

/**
 * A property of the fit's modules, charges or drones: [find] picks the one an item's effects
 * change, and [ownProperty] is the item's own, if its value is what the item does.
 */
private class PropertyRow(
    val description: String,
    val formatter: ValueFormatter,
    val find: (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
    val ownProperty: (EveItem<*>) -> AttributeProperty<*>? = { null },
) {
    val affected = AppliedEffectSource(description, find, formatter)
}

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
    ownProperty = { item ->
        (item as? I)?.let { (ownProperty?.invoke(it) as AttributeProperty<*>?)?.takeIf { _ -> filter(it) } }
    },
)

private fun moduleFilter(filter: (EveData, ModuleType) -> Boolean): (Module) -> Boolean =
    { filter(IxlavikContext.eveData, it.type) }

private fun neutralizedEnergy(item: EveItem<*>) =
    item.takeIf { it.type.hasAttribute(Attributes.energyNeutralizerAmount) }?.property(Attributes.energyNeutralizerAmount)

// Earlier rows take precedence over later ones reading the same property
private val PROPERTY_ROWS = with(Formatters) {
    listOf(
        row<Module>("shield boost amount", hitPoints, ShieldHpBoostedRef, ShieldHpBoostedGetter, moduleFilter(ShieldBoostAmountFilter)),
        row<Module>("remote shield boost amount", hitPoints, ShieldHpBoostedRef, ShieldHpBoostedGetter, moduleFilter(RemoteShieldBoosterRef)),
        row<Module>(
            "remote armor repair amount",
            hitPoints,
            UnchargedArmorHpRepairedRef,
            UnchargedArmorHpRepairedRef,
            moduleFilter(TriageRemoteArmorRepairerRef),
        ),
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
        row<Module>("CPU need", cpu, cpuNeedProperty),
        row<Module>("powergrid need", number, modulePowerNeed),
        row<Module>("activation duration", time, filteredModuleDurationProperty),
        row<Module>("scan time", time, ScanTimeGetter),
        row<Module>("optimal range", distance, optimalRangeProperty),
        row<Module>("falloff range", distance, falloffRangeProperty),
        row<Module>("tracking speed", number, moduleTrackingSpeed),
        PropertyRow("missile damage", number, { fit, keys ->
            CommonEffectSources.anyAffectedChargeProperty(fit, keys) { CommonEffectSources.chargeDamage(it, keys) }
        }),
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

private fun ownValueSources(item: EveItem<*>) = PROPERTY_ROWS
    .mapNotNull { row -> row.ownProperty(item)?.let { row to it } }
    .distinctBy { it.second }
    .map { (row, property) ->
        ownValueSource<AffectingItemInfo>(row.description) { row.formatter(property.value as Double, false) }
    }

private val WEAPON_DPS = DpsEffectSource("weapon DPS", "No weapons affected") { fit, keys ->
    val weapons = fit.modules.all.filter { (it.activationDuration ?: return@filter false) in keys }
    weapons.firstNotNullOfOrNull {
        it.damageMultiplier?.takeIf { property -> property in keys } ?: it.loadedCharge?.let { charge -> CommonEffectSources.chargeDamage(charge, keys) }
    }
        // A property the effects don't change leaves the damage as it is
        ?: weapons.firstOrNull()?.property(Attributes.damageMultiplier)
}

private fun Collection<AppliedEffect>.isNoChange() = all {
    it.magnitude == when (it.operation) {
        Operation.ADD, Operation.SUBTRACT, Operation.ADD_PERCENT -> 0.0
        Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY, Operation.POST_DIVIDE -> 1.0
        Operation.MULTIPLY_PERCENT -> 100.0
        else -> Double.NaN
    }
}

/**
 * The sources for the properties the item's effects change: resistances, EHP, DPS and missile
 * range where they apply, then the [PROPERTY_ROWS], then one per remaining attribute.
 */
private fun appliedEffectSources(
    fit: Fit,
    item: EveItem<*>,
    appliedEffects: AppliedEffectsByProperty,
): List<GenericDisplayedEffectSource> = buildList {
    val keys = appliedEffects.filterValues { !it.isNoChange() }.keys
    val claimed = mutableSetOf<AttributeProperty<*>>()
    for (defense in fit.defenses.all) {
        val name = defense.name.lowercase()
        if (defense.resonances.values.any { it in keys }) {
            val adapts = (item as? Module)?.maxAdaptationCycles != null
            add(MultipleResistancesEffectSource("$name resistances", { defense }, displayAllValuesInCell = adapts))
            claimed += defense.resonances.values
        }
        if ((defense.hp in keys) && appliedEffects.getValue(defense.hp).all { it.operation == Operation.ADD || it.operation == Operation.SUBTRACT }) {
            add(AbsoluteEhpEffectSource("$name EHP") { defense })
            claimed += defense.hp
        }
    }
    if (fit.modules.all.any { it.isWeapon && ((it.activationDuration ?: return@any false) in keys) }) add(WEAPON_DPS)
    val missileProperty = CommonEffectSources.anyAffectedChargeProperty(fit, keys, Charge::missileVelocity)
        ?: CommonEffectSources.anyAffectedChargeProperty(fit, keys, Charge::missileFlightTime)
    if (missileProperty != null) add(MissileFlightDistanceEffectSource())
    val damage = Attributes.damage.values
    for (row in PROPERTY_ROWS) {
        val found = row.find(fit, keys)?.takeIf { it !in claimed } ?: continue
        add(row.affected)
        // The row stands for all the items' properties of the attribute (or, for damage, attributes)
        keys.filterTo(claimed) {
            (it.item.javaClass == found.item.javaClass) &&
                ((it.attribute == found.attribute) || ((it.attribute in damage) && (found.attribute in damage)))
        }
    }
    for (property in keys.filter { it !in claimed }.distinctBy { it.attribute to it.item.type.groupId }) {
        val attribute = property.attribute
        val groupId = property.item.type.groupId
        val owner = if (property.item is Ship) "" else "${property.item.type.groupName} "
        add(
            AppliedEffectSource(
                description = "$owner${attribute.displayName}".lowercase(),
                propertyGetter = { _, affected -> affected.firstOrNull { (it.attribute == attribute) && (it.item.type.groupId == groupId) } },
                unmodifiedFormatter = formatterOf(attribute),
            )
        )
    }
}

private fun formatterOf(attribute: Attribute<*>): ValueFormatter = with(Attributes) {
    when (attribute) {
        shieldCapacity, armorHp, structureHp, shieldHpBoosted, armorHpRepaired, structureHpRepaired -> Formatters.hitPoints
        maxRange, falloff, maxTargetRange, signatureRadius, droneControlRange, explosionRange, aoeCloudSize -> Formatters.distance
        maxVelocity -> Formatters.speed
        capacitorNeed, capacitorCapacity, powerTransferAmount, energyNeutralizerAmount -> Formatters.capacitorEnergy
        duration, rateOfFire, rechargeRate, shieldRechargeRate, explosionDelay -> Formatters.time
        else -> Formatters.number
    }
}

/**
 * The [ImplantEffectSources] by the attribute and the skill that an implant's modifier targets.
 */
private val IMPLANT_SOURCES: Map<Attribute<*>, Map<Int, AppliedEffectSource>> = with(ImplantEffectSources) {
    val mindlinks = mapOf(
        3350 to MINDLINK_SHIELD_BONUS,
        20494 to MINDLINK_ARMOR_BONUS,
        3349 to MINDLINK_SKIRMISH_BONUS,
        20495 to MINDLINK_INFORMATION_BONUS,
    )
    val missileDamage = mapOf(
        3320 to ROCKET_DAMAGE,
        3321 to LIGHT_MISSILE_DAMAGE,
        3324 to HEAVY_MISSILE_DAMAGE,
        25719 to HEAVY_ASSAULT_MISSILE_DAMAGE,
        3326 to CRUISE_MISSILE_DAMAGE,
        3325 to TORPEDO_DAMAGE,
        32435 to XL_TORPEDO_DAMAGE,
    )
    with(Attributes) {
        damage.values.associateWith { missileDamage } + mapOf(
            capacitorNeed to mapOf(
                3435 to PROPULSION_JAMMING_CAPACITOR_NEED,
                3433 to SENSOR_LINKING_CAPACITOR_NEED,
                19921 to TARGET_PAINTING_CAPACITOR_NEED,
                3434 to WEAPON_DISRUPTION_CAPACITOR_NEED,
                3450 to AFTERBURNER_CAPACITOR_NEED,
                3454 to MICROWARPDRIVE_CAPACITOR_NEED,
                3422 to SHIELD_EMISSION_CAPACITOR_NEED,
                24571 to SHIELD_EMISSION_CAPACITOR_NEED,
            ),
            cpu to mapOf(3424 to ENERGY_GRID_UPGRADES_CPU_NEED),
            duration to mapOf(
                3325 to SMARTBOMB_DURATION,
                3450 to AFTERBURNER_DURATION,
                25863 to SALVAGER_CYCLE_DURATION,
                21718 to DATA_AND_RELIC_ANALYZER_CYCLE_DURATION,
                13278 to DATA_AND_RELIC_ANALYZER_CYCLE_DURATION,
            ),
            virusCoherence to mapOf(21718 to DATA_AND_RELIC_ANALYZER_VIRUS_COHERENCE, 13278 to DATA_AND_RELIC_ANALYZER_VIRUS_COHERENCE),
            damageMultiplier to mapOf(
                3301 to SMALL_HYBRID_WEAPONS_DAMAGE,
                3302 to SMALL_PROJECTILE_WEAPONS_DAMAGE,
                3303 to SMALL_ENERGY_WEAPONS_DAMAGE,
                3304 to MEDIUM_HYBRID_WEAPONS_DAMAGE,
                3305 to MEDIUM_PROJECTILE_WEAPONS_DAMAGE,
                3306 to MEDIUM_ENERGY_WEAPONS_DAMAGE,
                3307 to LARGE_HYBRID_WEAPONS_DAMAGE,
                3308 to LARGE_PROJECTILE_WEAPONS_DAMAGE,
                3309 to LARGE_ENERGY_WEAPONS_DAMAGE,
            ),
            maxVelocity to mapOf(3323 to DEFENDER_MISSILE_VELOCITY),
            aoeCloudSize to mapOf(3322 to AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS),
            speedFactor to mapOf(3450 to PROPMOD_SPEED_FACTOR_BONUS, 3454 to PROPMOD_SPEED_FACTOR_BONUS),
            warfareBuffDuration to mindlinks,
            warfareBuffValue to mindlinks,
        )
    }
}

private fun implantEffectSources(type: ImplantType) = type.effects
    .flatMap { it.modifiers }
    .mapNotNull { modifier -> modifier.skillTypeId?.let { IMPLANT_SOURCES[modifier.modifiedAttribute]?.get(it) } }
    .distinct()

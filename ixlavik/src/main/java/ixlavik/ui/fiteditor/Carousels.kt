/*
 * Builds the ordered lists of alternative item types that the fit editor cycles through for
 * modules, charges, drones, implants, boosters, environments, tactical modes and subsystems. Each
 * builder looks up related types in IxlavikContext.eveData, by variation parent, market group or
 * drone kind. When tournament rules are given, it drops the types they forbid, then sorts the rest
 * with a comparator for that kind and usually wraps them in a Carousel. Results are cached with
 * Compose remember, keyed on the inputs that change the list, so the lookup and sort rerun only
 * when those keys change. Drones yield a plain list that is also filtered by what the fit can
 * still hold.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isArmorMaintenanceBot
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isEcmDrone
import eve.data.typeid.isEnergyNeutralizerDrone
import eve.data.typeid.isHullMaintenanceBot
import eve.data.typeid.isMiningDrone
import eve.data.typeid.isSensorDampeningDrone
import eve.data.typeid.isShieldMaintenanceBot
import eve.data.typeid.isStasisWebifyingDrone
import eve.data.typeid.isTargetPaintingDrone
import eve.data.typeid.isTrackingDisruptingDrone
import eve.data.typeid.isWormhole
import eve.data.typeid.isMetaliminalStorm
import eve.data.typeid.isAbyssalStorm

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.canDroneTypeBeFitted
import ixlavik.tournaments.TournamentRules
import ixlavik.utils.metaGroupOrder

/**
 * Drone order puts lower meta level first, treating a missing level as 0. Names without
 * "Integrated" come before names with it, because false sorts before true, and "Augmented" is
 * handled the same way. Primary damage type comes next, and item id breaks the remaining ties so
 * the order is deterministic.
 */
private val STD_DRONE_CAROUSEL_ORDER: Comparator<DroneType> = compareBy(
    { it.metaLevel ?: 0 },
    { "Integrated" in it.name },
    { "Augmented" in it.name },
    { it.damagePattern?.primaryDamageType },
    { it.itemId }
)

@Composable
fun rememberModuleCarousel(
    moduleType: ModuleType,
    shipType: ShipType,
    isFlagship: Boolean,
    tournamentRules: TournamentRules?,
): Carousel<ModuleType> =
    if (moduleType.mutation != null)
        /**
         * A mutated module has no variation siblings to switch to, so its carousel holds only
         * itself and is not cached.
         */
        Carousel(listOf(moduleType))
    else remember(moduleType.variationParentTypeId, shipType, tournamentRules, isFlagship) {
        val eveData = IxlavikContext.eveData
        val unorderedVariations = eveData.moduleTypesByVariationParentTypeId(moduleType.variationParentTypeId)
        // With no rules, every variation is kept; toList gives both branches the same List type.
        val unorderedLegalVariations = if (tournamentRules != null) unorderedVariations.filter { isModuleLegal(tournamentRules, it, shipType, isFlagship) } else unorderedVariations.toList()
        // Meta group rank from metaGroupOrder decides first, then meta level, then power, CPU and
        // capacitor need, with item id as the final tie-breaker.
        Carousel(unorderedLegalVariations.sortedWith(compareBy(
            { metaGroupOrder[it.metaGroupId] },
            { it.metaLevel ?: 0 },
            { it.powerNeed },
            { it.cpuNeed },
            { it.capacitorNeed },
            { it.itemId },
        )))
    }

@Composable
fun rememberChargeCarousel(moduleType: ModuleType, tournamentRules: TournamentRules?): Carousel<ChargeType> =
    remember(moduleType, tournamentRules) {
        // Charges keep the order of chargeGrouping, flattened group by group; no further sort is
        // applied.
        val unorderedCharges = chargeGrouping(moduleType).flatten()
        val unorderedLegalCharges = if (tournamentRules != null) unorderedCharges.filter { isChargeLegal(tournamentRules, it, moduleType) } else unorderedCharges.toList()
        Carousel(unorderedLegalCharges)
    }

@Composable
private fun rememberCarouselCombatDroneTypes(droneType: DroneType) =
    droneType.marketGroup?.let { remember(it) {
        val eveData = IxlavikContext.eveData
        eveData.droneTypesByMarketGroup(it).sortedWith(STD_DRONE_CAROUSEL_ORDER)
    } } ?: listOf(droneType)

@Composable
private fun rememberCarouselDroneTypesByVariationParentTypeId(droneType: DroneType) =
    remember(droneType.variationParentTypeId) {
        val eveData = IxlavikContext.eveData
        eveData.droneTypesByVariationParentTypeId(droneType.variationParentTypeId)
            .sortedWith(STD_DRONE_CAROUSEL_ORDER)
    }

@Composable
private fun rememberCarouselDroneTypesByKind(check: (EveData, DroneType) -> Boolean) =
    remember(check) {
        val eveData = IxlavikContext.eveData
        // Collects every drone type the kind predicate accepts, ordered by bandwidth and then meta
        // level. The cache key is the predicate itself, which stays stable because it comes from
        // the remembered list below.
        eveData.droneTypes
            .filter { check(eveData, it) }
            .sortedWith(compareBy({ it.bandwidthUsed }, { it.metaLevel ?: 0 }))
    }

@Composable
fun rememberCarouselDroneTypes(
    droneType: DroneType,
    fit: Fit,
    tournamentRules: TournamentRules?,
): List<DroneType> {
    // A mutated drone is returned alone, without the legality or capacity filtering applied below.
    if (droneType.mutation != null)
        return listOf(droneType)
    val eveData = IxlavikContext.eveData
    val unorderedVariations = when {
        eveData.isCombatDrone(droneType) -> {
            rememberCarouselCombatDroneTypes(droneType)
        }
        eveData.isMiningDrone(droneType) -> {
            rememberCarouselDroneTypesByVariationParentTypeId(droneType)
        }
        else -> {
            // The predicate list is built once, and find takes the first predicate that matches.
            // If a drone matches several kinds, the earlier entry in this list decides its group.
            val check = remember {
                with(eveData) {
                    listOf(
                        EveData::isTargetPaintingDrone,
                        EveData::isStasisWebifyingDrone,
                        EveData::isSensorDampeningDrone,
                        EveData::isTrackingDisruptingDrone,
                        EveData::isEnergyNeutralizerDrone,
                        EveData::isEcmDrone,
                        EveData::isShieldMaintenanceBot,
                        EveData::isArmorMaintenanceBot,
                        EveData::isHullMaintenanceBot,
                    )
                }
            }.find { it(eveData, droneType) }
            // A drone of none of these kinds has no alternatives.
            if (check == null)
                listOf(droneType)
            else
                rememberCarouselDroneTypesByKind(check)
        }
    }

    // These fit totals are read on every recomposition and used as cache keys, so the filtered
    // list is rebuilt whenever the fit's drone bandwidth, capacity or active count changes.
    val availableBandwidth = fit.drones.bandwidth.total.toDouble()
    val availableDroneCapacity = fit.drones.capacity.total.toInt()
    val availableActiveDrones = fit.drones.activeCount.total.toInt()

    return remember(droneType, unorderedVariations, availableBandwidth,
        availableDroneCapacity, availableActiveDrones, tournamentRules
    ) {
        // isDroneLegal takes the rules even when they are null, unlike the other legality checks
        // here, which are only called with non-null rules.
        fun isLegal(droneType: DroneType) = isDroneLegal(tournamentRules, droneType)
        unorderedVariations
            .filter(::isLegal)
            .filter {
                it.canDroneTypeBeFitted(
                    availableBandwidth,
                    availableDroneCapacity,
                    availableActiveDrones
                )
            }
    }
}

@Composable
fun rememberImplantCarousel(implantType: ImplantType, tournamentRules: TournamentRules?): Carousel<ImplantType> =
    remember(implantType.variationParentTypeId, tournamentRules) {
        val eveData = IxlavikContext.eveData
        val unorderedVariations = eveData.implantTypes.byVariationParentTypeId(implantType.variationParentTypeId)
        val unorderedLegalVariations = if (tournamentRules != null) unorderedVariations.filter { isImplantLegal(tournamentRules, it) } else unorderedVariations.toList()
        // The comparators are chained, so each later one only orders implants that the earlier
        // ones consider equal.
        Carousel(unorderedLegalVariations.sortedWith(
            IMPLANT_NUMBERS_COMPARATOR
                .then(LEARNING_IMPLANTS_COMPARATOR)
                .then(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR)))
    }

@Composable
fun rememberBoosterCarousel(boosterType: BoosterType, tournamentRules: TournamentRules?): Carousel<BoosterType> =
    remember(boosterType.variationParentTypeId, tournamentRules) {
        with (IxlavikContext.eveData.attributes) {
            // Each pair holds an attribute and whether a higher value is better. The first
            // attribute that every legal variation has decides the order.
            val attributesOfInterest = listOf(
                shieldBoostMultiplier to true,
                armorDamageAmountBonus to true,
                capacitorCapacityBonus to true,
                signatureRadiusBonus to false,
                trackingSpeedBonus to true,
                rangeSkillBonus to true,
                falloffBonus to true,
                aoeCloudSizeBonus to false,
                velocityBonus to true,
                damageMultiplierBonus to true,
            )
            val unorderedVariations = IxlavikContext.eveData.boosterTypesByVariationParentTypeId(boosterType.variationParentTypeId)
            val unorderedLegalVariations = if (tournamentRules != null) unorderedVariations.filter { isBoosterLegal(tournamentRules, it) } else unorderedVariations.toList()
            val (attribute, higherIsBetter) =
                attributesOfInterest.find { (attr, _) -> unorderedLegalVariations.all { it.hasAttribute(attr) } }
                    ?: return@remember Carousel(unorderedLegalVariations.sortedWith(compareBy { it.name }))
            // Multiplying by -1 reverses the order for lower-is-better attributes, so the best
            // booster ends up last either way. For example, signature values -5 and -10 give keys
            // 5 and 10, which places -10 last.
            val multiplier = if (higherIsBetter) 1 else -1
            Carousel(unorderedLegalVariations.sortedWith(
                compareBy(
                    { it.attributeValue(attribute) * multiplier },
                    BoosterType::name,
                )
            ))
        }
    }

/**
 * Environments in one carousel share a variation parent. The key is the name for wormholes and for
 * anything unrecognised. For metaliminal storms it is a Boolean, so normal (false) sorts before
 * names starting with "Strong" (true). For abyssal storms it is the last word of the name.
 */
private fun sortKey(environmentType: EnvironmentType): Comparable<*>? {
    val eveData = IxlavikContext.eveData
    return when {
        eveData.isWormhole(environmentType) -> environmentType.name
        // put normal before strong
        eveData.isMetaliminalStorm(environmentType) -> environmentType.name.startsWith("Strong")
        // sort by the descriptor
        eveData.isAbyssalStorm(environmentType) -> environmentType.name.substringAfterLast(' ')
        else -> environmentType.name
    }
}

@Composable
fun rememberEnvironmentCarousel(environmentType: EnvironmentType, tournamentRules: TournamentRules?): Carousel<EnvironmentType> =
    remember(environmentType.variationParentTypeId, tournamentRules) {
        // When the rules do not allow environments, only the current one is offered.
        if (!hasEnvironments(tournamentRules))
            Carousel(listOf(environmentType))
        else Carousel(
            IxlavikContext.eveData.environmentTypesByVariationParentTypeId(environmentType.variationParentTypeId)
                .sortedWith(compareBy({ sortKey(it) }, { it.itemId }))
        )
    }

@Composable
fun rememberTacticalModeCarousel(shipType: ShipType): Carousel<TacticalModeType> =
    remember(shipType) {
        // Tactical modes for the ship are ordered by their kind.
        val all = IxlavikContext.eveData.tacticalModeTypes(shipType).values.sortedWith(compareBy { it.kind })
        Carousel(all)
    }

@Composable
fun rememberSubsystemCarousel(shipType: ShipType, subsystemKind: SubsystemType.Kind): Carousel<SubsystemType> =
    remember(shipType, subsystemKind) {
        // Subsystems of the requested kind for this ship are ordered by item id.
        val all = IxlavikContext.eveData
            .subsystemTypes(shipType)
            .get(subsystemKind)
            .sortedWith(compareBy { it.itemId })
        Carousel(all)
    }

package ixlavik.tournaments

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType

import ixlavik.FitHandle

class Tournament(
    val name: String,
    val emblem: String,  // The name of the emblem's drawable
    val rules: TournamentRules,
)

/**
 * Which items a tournament allows, and its composition rules.
 */
interface TournamentRules {
    val compositionRules: BasicPointsCompositionRules
    val hasEnvironments: Boolean
    fun isModuleLegal(moduleType: ModuleType, shipType: ShipType, isFlagship: Boolean): Boolean
    fun isChargeLegal(chargeType: ChargeType, moduleType: ModuleType): Boolean
    fun isDroneLegal(droneType: DroneType): Boolean
    fun isImplantLegal(implantType: ImplantType): Boolean
    fun isBoosterLegal(boosterType: BoosterType): Boolean
}

/**
 * A team's ships, in order; only the active ones are judged by the rules.
 */
data class Composition(val id: Int, val name: String, val ships: List<Ship>) {
    data class Ship(val shipType: ShipType, val fit: FitHandle?, val active: Boolean = true)

    val activeShips: List<Ship> get() = ships.filter { it.active }
}

enum class ShipSizeClass(val pluralName: String) {
    FRIGATE("frigates"),
    DESTROYER("destroyers"),
    CRUISER("cruisers"),
    BATTLECRUISER("battlecruisers"),
    BATTLESHIP("battleships"),
    LOGI_FRIGATE("logistics frigates"),
    LOGI_CRUISER("logistics cruisers"),
    OTHER("other ships"),
}

// The first word found in a ship's group name decides its size class; the tech 1 logistics ships are
// in the plain frigate and cruiser groups, so they are known by name.
private val SIZE_CLASS_BY_GROUP_WORD = listOf(
    "Logistics Frigate" to ShipSizeClass.LOGI_FRIGATE,
    "Logistics" to ShipSizeClass.LOGI_CRUISER,
    "Battleship" to ShipSizeClass.BATTLESHIP,
    "Marauder" to ShipSizeClass.BATTLESHIP,
    "Black Ops" to ShipSizeClass.BATTLESHIP,
    "Battlecruiser" to ShipSizeClass.BATTLECRUISER,
    "Command Ship" to ShipSizeClass.BATTLECRUISER,
    "Destroyer" to ShipSizeClass.DESTROYER,
    "Interdictor" to ShipSizeClass.DESTROYER,
    "Cruiser" to ShipSizeClass.CRUISER,
    "Recon" to ShipSizeClass.CRUISER,
    "Frigate" to ShipSizeClass.FRIGATE,
    "Interceptor" to ShipSizeClass.FRIGATE,
    "Covert Ops" to ShipSizeClass.FRIGATE,
    "Electronic Attack" to ShipSizeClass.FRIGATE,
    "Bomber" to ShipSizeClass.FRIGATE,
)
private val T1_LOGI_FRIGATES = setOf("Navitas", "Burst", "Inquisitor", "Bantam")
private val T1_LOGI_CRUISERS = setOf("Osprey", "Scythe", "Augoror", "Exequror")

fun sizeClassOf(shipType: ShipType): ShipSizeClass = when (shipType.name) {
    in T1_LOGI_FRIGATES -> ShipSizeClass.LOGI_FRIGATE
    in T1_LOGI_CRUISERS -> ShipSizeClass.LOGI_CRUISER
    else -> SIZE_CLASS_BY_GROUP_WORD.firstOrNull { it.first in shipType.groupName }?.second ?: ShipSizeClass.OTHER
}

/**
 * Rules giving each allowed ship a cost, and limiting the composition's size and total cost.
 */
open class BasicPointsCompositionRules(
    val eveData: EveData,
    val maxCompositionSize: Int,
    val maxCompositionCost: Int,
    val shipCost: Map<ShipType, Int>,
) {
    fun compositionCost(composition: Composition) = composition.activeShips.sumOf { shipCost[it.shipType] ?: 0 }

    open fun compositionShipsIllegalityReason(composition: Composition): List<String> {
        val ships = composition.activeShips
        val cost = compositionCost(composition)
        return ships.filter { it.shipType !in shipCost }.map { "${it.shipType.name} is not allowed" }.distinct() +
            listOfNotNull(
                "At most $maxCompositionSize ships are allowed".takeIf { ships.size > maxCompositionSize },
                "The ships cost $cost points; at most $maxCompositionCost are allowed".takeIf { cost > maxCompositionCost },
            )
    }
}

/**
 * A reason for each kind of which the composition has more active ships than [maxOfKind] allows.
 */
fun <K> shipIllegalityByKind(
    composition: Composition,
    message: (K) -> String,
    kindOf: (Composition.Ship) -> K,
    maxOfKind: (K) -> Int,
): List<String> = composition.activeShips.groupingBy(kindOf).eachCount()
    .filter { (kind, count) -> count > maxOfKind(kind) }
    .map { message(it.key) }

/**
 * The size-class caps, and [combinedCheck] of the number of ships in each size class.
 */
fun shipIllegalityBySizeClass(
    composition: Composition,
    maxInSizeClass: (ShipSizeClass) -> Int,
    combinedCheck: (Map<ShipSizeClass, Int>) -> String?,
): List<String> {
    val sizeClass = { ship: Composition.Ship -> sizeClassOf(ship.shipType) }
    return shipIllegalityByKind(composition, { "At most ${maxInSizeClass(it)} ${it.pluralName} are allowed" }, sizeClass, maxInSizeClass) +
        listOfNotNull(combinedCheck(composition.activeShips.groupingBy(sizeClass).eachCount()))
}

fun standardLogiLegalityCheck(countBySizeClass: Map<ShipSizeClass, Int>): String? =
    if ((countBySizeClass[ShipSizeClass.LOGI_CRUISER] ?: 0) > 0 && (countBySizeClass[ShipSizeClass.LOGI_FRIGATE] ?: 0) > 0)
        "Logistics cruisers and logistics frigates can't be mixed"
    else null

fun combineIllegalityReasons(vararg reasons: List<String>): List<String> = reasons.flatMap { it }

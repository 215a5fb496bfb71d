/*
 * Sets the Alliance Tournament XXI rules and wraps them in a Tournament under its name and emblem.
 * The ship limits and costs go to AllianceTournamentCompositionRules. The per-item checks decide
 * whether modules, charges, drones, implants and boosters are legal, using the item types
 * themselves and the pirate implant sets from the EVE data.
 */
package ixlavik.tournaments.impl.at

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType

import ixlavik.tournaments.Tournament
import ixlavik.tournaments.TournamentRules

// The points of every ship allowed; the names must be of ships in the EVE data
private val SHIP_COST_BY_NAME = mapOf(
    "Merlin" to 4,
    "Rifter" to 4,
    "Bantam" to 6,
    "Burst" to 6,
    "Inquisitor" to 6,
    "Navitas" to 6,
    "Jackdaw" to 12,
    "Svipul" to 12,
    "Confessor" to 12,
    "Hecate" to 12,
    "Skua" to 12,
    "Anhinga" to 12,
    "Caracal" to 8,
    "Osprey" to 14,
    "Scythe" to 14,
    "Augoror" to 14,
    "Exequror" to 14,
    "Basilisk" to 20,
    "Tengu" to 25,
    "Cambion" to 10,
    "Chremoas" to 10,
)

/**
 * A module whose meta group id is in this set is legal only when isFlagship is true. A module with
 * any other meta group id is legal on any ship, as long as it has no mutation.
 */
private val OFFICER_AND_DEADSPACE_META_GROUPS = setOf(5, 6)

private class AllianceTournamentXxiRules(private val eveData: EveData) : TournamentRules {
    // The limits passed to the composition rules are ten ships and 100 points in all, and four
    // ships per size class. The two listed ship names go in as nonBattleshipFlagships.
    override val compositionRules = AllianceTournamentCompositionRules(
        eveData = eveData,
        maxCompositionSize = 10,
        maxCompositionCost = 100,
        shipCostByName = SHIP_COST_BY_NAME,
        maxShipsInSizeClass = 4,
        nonBattleshipFlagships = setOf("Cambion", "Chremoas"),
    )

    // No environments, boosters or pirate set implants
    override val hasEnvironments get() = false

    // Officer and deadspace modules only on the flagship; mutated ones nowhere
    override fun isModuleLegal(moduleType: ModuleType, shipType: ShipType, isFlagship: Boolean) =
        moduleType.mutation == null && (isFlagship || moduleType.metaGroupId !in OFFICER_AND_DEADSPACE_META_GROUPS)

    // Every charge is legal in every module; neither type is looked at.
    override fun isChargeLegal(chargeType: ChargeType, moduleType: ModuleType) = true

    // Only drones with no mutation are legal.
    override fun isDroneLegal(droneType: DroneType) = droneType.mutation == null

    // An implant found in any pirate implant set is illegal; an implant in no set is legal.
    override fun isImplantLegal(implantType: ImplantType) = eveData.pirateImplantSets.none { implantType in it.implantTypes }

    override fun isBoosterLegal(boosterType: BoosterType) = false
}

/**
 * Each call builds new rules over the given EveData; TournamentContext makes one tournament per
 * context.
 */
fun allianceTournamentXxi(eveData: EveData) = Tournament(
    name = "Alliance Tournament XXI",
    emblem = "atxxi",
    rules = AllianceTournamentXxiRules(eveData),
)

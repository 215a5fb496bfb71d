/*
 * Decides whether a tournament composition is legal. It builds on the basic points rules and adds
 * two checks: a limit on ships per size class, and a cap on prize-ship flagships. Each check
 * returns its own list of reasons.
 */
package ixlavik.tournaments.impl.at

import eve.data.EveData

import ixlavik.tournaments.BasicPointsCompositionRules
import ixlavik.tournaments.Composition
import ixlavik.tournaments.ShipSizeClass
import ixlavik.tournaments.combineIllegalityReasons
import ixlavik.tournaments.shipIllegalityByKind
import ixlavik.tournaments.shipIllegalityBySizeClass
import ixlavik.tournaments.standardLogiLegalityCheck

/**
 * Ship costs come in keyed by name and are re-keyed by ship type through eveData before the
 * superclass receives them.
 */
open class AllianceTournamentCompositionRules(
    eveData: EveData,
    maxCompositionSize: Int,
    maxCompositionCost: Int,
    shipCostByName: Map<String, Int>,
    val maxShipsInSizeClass: Int,
    val nonBattleshipFlagships: Set<String> = emptySet()
) :
    BasicPointsCompositionRules(
        eveData,
        maxCompositionSize,
        maxCompositionCost,
        shipCostByName.mapKeys { (name, _) -> eveData.shipType(name) }
    ) {
    // The with(eveData) block puts EveData's members in scope for the helper checks below.
    override fun compositionShipsIllegalityReason(composition: Composition): List<String> = with(eveData) {
        val basicShipIllegality = super.compositionShipsIllegalityReason(composition)
        // Logi cruisers are capped at 1 and logi frigates at 2. Every other class uses
        // maxShipsInSizeClass, so a value of 4 allows four ships of each non-logi class.
        val sizeClassIllegality =
            shipIllegalityBySizeClass(
                composition,
                { sizeClass ->
                    when (sizeClass) {
                        ShipSizeClass.LOGI_CRUISER -> 1
                        ShipSizeClass.LOGI_FRIGATE -> 2
                        else -> maxShipsInSizeClass
                    }
                },
                ::standardLogiLegalityCheck
            )
        // Ships listed as non-battleship flagships are AT prize ships; only one of them is allowed
        val atPrizeShipFlagshipIllegality =
            shipIllegalityByKind(
                composition,
                { "At most one AT prize ship is allowed" },
                { ship: Composition.Ship ->
                    if (ship.shipType.name in nonBattleshipFlagships) {
                        "atShipFlagship"
                    } else {
                        "other"
                    }
                },
                { kind -> if (kind == "atShipFlagship") 1 else Int.MAX_VALUE }
            )

        // All three reason lists are merged, so a composition can fail several checks at once.
        combineIllegalityReasons(
            basicShipIllegality,
            sizeClassIllegality,
            atPrizeShipFlagshipIllegality
        )
    }
}

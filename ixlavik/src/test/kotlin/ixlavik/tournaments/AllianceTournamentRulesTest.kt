/*
 * Checks that the Alliance Tournament composition rules report every broken rule together, in a
 * fixed order. The rules are built with a small cost table and limits set just for this check.
 */
package ixlavik.tournaments

import eve.data.EveData
import eve.data.load

import ixlavik.tournaments.impl.at.AllianceTournamentCompositionRules

import org.junit.Assert.assertEquals
import org.junit.Test

class AllianceTournamentRulesTest {
    @Test
    fun reportsEveryBrokenRuleTogether() {
        val eveData = EveData.load()
        // Ships missing from the cost table are not allowed, which is why the Caracal is reported.
        val rules = AllianceTournamentCompositionRules(
            eveData = eveData,
            maxCompositionSize = 5,
            maxCompositionCost = 40,
            shipCostByName = mapOf("Osprey" to 14, "Scythe" to 14, "Bantam" to 6, "Jackdaw" to 12, "Svipul" to 12),
            maxShipsInSizeClass = 1,
            nonBattleshipFlagships = setOf("Jackdaw", "Svipul"),
        )
        fun ship(name: String, active: Boolean = true) = Composition.Ship(eveData.shipType(name), fit = null, active)
        // The inactive Augoror is neither counted nor reported
        val ships = listOf("Osprey", "Scythe", "Bantam", "Jackdaw", "Svipul", "Caracal").map { ship(it) } + ship("Augoror", active = false)
        // The cost counts only the ships in the table: 14 + 14 + 6 + 12 + 12 = 58, above the limit
        // of 40.
        assertEquals(
            listOf(
                "Caracal is not allowed",
                "At most 5 ships are allowed",
                "The ships cost 58 points; at most 40 are allowed",
                "At most 1 logistics cruisers are allowed",
                "At most 1 destroyers are allowed",
                "Logistics cruisers and logistics frigates can't be mixed",
                "At most one AT prize ship is allowed",
            ),
            rules.compositionShipsIllegalityReason(Composition(1, "Test", ships)),
        )
    }
}

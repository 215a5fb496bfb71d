package ixlavik.ui

import ixlavik.FitHandle
import ixlavik.tournaments.TournamentRules

/**
 * Opens a fit in a window of its own.
 */
interface FitOpener {
    fun openFitInSecondaryWindow(fitHandle: FitHandle, tournamentRules: TournamentRules? = null)
}

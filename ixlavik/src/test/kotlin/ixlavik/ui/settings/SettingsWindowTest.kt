/*
 * UI tests of the settings window and three of its panes, most run inside withTestContext with a
 * temporary folder. One test walks every pane and declines tracking consent, then reads the
 * consent back from IxlavikContext.settings. One creates a skill set, drives every slider to zero
 * and watches a fit's speed fall and then come back once the set is deleted. The last points the
 * update feed at local files to show either a newer release or the failure.
 */
package ixlavik.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest

import ixlavik.AnalyticsConsent
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.SettingsFile
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredFit
import ixlavik.withTestContext

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

@OptIn(ExperimentalTestApi::class)
class SettingsWindowTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun switchingPanesShowsEachPaneAndConsentIsSet() = withTestContext(tmp) {
        runComposeUiTest {
            setContent { OffscreenApplicationUi { SettingsWindowContent() } }
            onNodeWithText("light theme", substring = true).assertExists()
            // Each pane name is clicked in list order and its text must then be found, so the loop
            // ends on Tracking Consent, where Decline is clicked next.
            val textByPane = listOf(
                "Fit Export" to "Cargo",
                "Skill Sets" to "All skills at level V",
                "Tournaments" to "Alliance Tournament XXI",
                "Prices" to "Show prices of suggested items",
                "Ixlavik Updates" to "Your Ixlavik",
                "About Ixlavik" to "Version 1.9.1-ag7",
                "Tracking Consent" to "Allow analytics tracking",
            )
            for ((pane, text) in textByPane) {
                onNodeWithText(pane).performClick()
                onNodeWithText(text, substring = true).assertExists()
            }
            onNodeWithText("Decline").performClick()
        }
        assertEquals(AnalyticsConsent.No, IxlavikContext.settings.analytics.consent)
    }

    @Test
    fun aNewSkillSetIsStoredAndReachesTheFitsUntilDeleted() = withTestContext(tmp) {
        val fits = IxlavikContext.fits
        val fit = fits.engineFitOf(fits.addFit("R", StoredFit(shipType("Rifter").itemId)))
        // Speed before the new set exists: the baseline the test expects to fall below and later
        // return to.
        val allAtV = fit.mobility.maxVelocity.value
        // Sliders are found as the nodes that expose a progress range.
        val sliders = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        runComposeUiTest {
            setContent { OffscreenApplicationUi { SkillSetsSettingsPane() } }
            onNodeWithText("New Skill Set").performClick()
            // onNode requires exactly one match, so the new set's name field must be the only text
            // input at this point.
            onNode(hasSetTextAction()).performTextInput("Newbie")
            onNodeWithText("Add").performClick()
            onNodeWithText("Newbie").performClick()
            // The node list is queried again for each index, and every slider is set to 0f through
            // its SetProgress action.
            for (i in onAllNodes(sliders).fetchSemanticsNodes().indices) {
                onAllNodes(sliders)[i].performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
            }
            // A speed below the baseline shows the zeroed levels have reached the fit; the wait
            // fails after five seconds.
            waitUntil(timeoutMillis = 5_000) { fit.mobility.maxVelocity.value < allAtV }
            // Reads the saved file directly: single() demands exactly one stored set, which must
            // be named Newbie and have every level equal to 0.
            val stored = FittingRepository.create(File(tmp.root, "fits.dat")).skillSets.single()
            assertEquals("Newbie" to setOf(0), stored.name to stored.levels.values.toSet())
            onNodeWithText("Delete").performClick()
            // After the first Delete click a second node with that text must exist, and index 1
            // clicks that second one.
            onAllNodesWithText("Delete")[1].performClick()
            // Speed equal to the baseline again shows the fit no longer uses the deleted set.
            waitUntil(timeoutMillis = 5_000) { fit.mobility.maxVelocity.value == allAtV }
        }
    }

    /**
     * Replaces IxlavikContext.settings with fresh settings whose update feed is the file's URI,
     * shows the update pane and waits up to ten seconds for text containing the expected string.
     */
    private fun updatePaneShows(feed: File, text: String) {
        IxlavikContext.settings = IxlavikSettings(SettingsFile(null)).apply { ixlavikReleases.feedUrl = feed.toURI().toString() }
        runComposeUiTest {
            setContent { OffscreenApplicationUi { SoftwareUpdateSettingsPane() } }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun updateCheckShowsANewerReleaseOrTheFailure() {
        // A one-line feed offering 1.9.2, which is newer than the 1.9.1 version the About pane
        // shows in the first test.
        val feed = tmp.newFile().apply { writeText("STABLE 23 1.9.2 0 https://x.example A fix\n") }
        updatePaneShows(feed, "1.9.2")
        // A file that was never created makes the check fail, and the pane must say so.
        updatePaneShows(File(tmp.root, "missing.txt"), "Unable to check for updates")
    }
}

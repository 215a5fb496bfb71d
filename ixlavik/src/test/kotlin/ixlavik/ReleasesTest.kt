/*
 * Parses a small release feed and checks which release type latestUpgradeableReleaseType offers
 * for a given upgrade lane.
 */
package ixlavik

import org.junit.Assert.assertEquals
import org.junit.Test

class ReleasesTest {
    /**
     * Fresh in-memory settings for each call; the lane and the parsed feed are set before the
     * query.
     */
    private fun latestUpgradeable(lane: ReleaseType, feed: String) = IxlavikReleasesSettings(SettingsFile(null)).run {
        upgradeLane = lane
        lastFetchedReleases = parseIxlavikReleases(feed)
        latestUpgradeableReleaseType()
    }

    @Test
    fun picksTheNewestReleaseAtOrAboveTheUpgradeLane() {
        // One STABLE and one BETA entry, the BETA with the higher number, 23 against 22.
        val feed = "# feed\nSTABLE 22 1.9.1 0 https://x.example a note\nBETA 23 1.10.0 0 https://x.example another note\n"
        assertEquals(ReleaseType.STABLE, latestUpgradeable(ReleaseType.STABLE, feed))
        assertEquals(ReleaseType.BETA, latestUpgradeable(ReleaseType.ALPHA, feed))
        // Once the BETA's number drops to 21, the STABLE entry with 22 is the newest, even on the
        // BETA lane.
        assertEquals(ReleaseType.STABLE, latestUpgradeable(ReleaseType.BETA, feed.replace("BETA 23", "BETA 21")))
        // drop(2) removes the comment and the STABLE line and leaves only the BETA entry. The
        // STABLE lane accepts nothing from that, so the result is null.
        assertEquals(null, latestUpgradeable(ReleaseType.STABLE, feed.lines().drop(2).joinToString("\n")))
    }
}

/*
 * Builds one composable lambda that shows the running build's name, version string and build time,
 * then a status line about updates. The status comes from loadLatestIxlavikReleasesAsState: a null
 * value means the check is still running, a failure shows its message, and a success is resolved
 * against the upgrade release type taken from settings. When that lookup finds a release, its
 * versionCode is compared with this build's to choose between "up to date" and the newer release's
 * details. A link to the release web page follows whenever a release was found.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow

import compose.utils.VSpacer

import ixlavik.IXLAVIK_RELEASE_DATE_FORMAT
import ixlavik.ReleaseInfo
import ixlavik.ReleaseType
import ixlavik.IxlavikContext
import ixlavik.IxlavikReleases
import ixlavik.loadLatestIxlavikReleasesAsState
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.UrlText

/**
 * The lambda is created once, when this object is initialized, so every caller receives the same
 * composable value.
 */
object ComposableSingletonsSoftwareUpdatesPane {

    internal val versionAndUpdateStatus: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                Text(
                    "Your Ixlavik",
                    overflow = TextOverflow.Ellipsis,
                    softWrap = true,
                    maxLines = 1,
                    style = IxlavikTheme.textStyles.mediumHeading
                )
                VSpacer(IxlavikTheme.spacing.xxxsmall)
                Text(
                    "1.9.1-ag7",
                    overflow = TextOverflow.Ellipsis,
                    softWrap = true,
                    maxLines = 1,
                    style = LocalTextStyle.current
                )
                VSpacer(IxlavikTheme.spacing.xxxsmall)
                // Build time of this version, in epoch milliseconds
                Text(
                    IXLAVIK_RELEASE_DATE_FORMAT.format(1770124578183L),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = true,
                    maxLines = 1,
                    style = LocalTextStyle.current
                )
                VSpacer(IxlavikTheme.spacing.xlarge)
                val valueOrError =
                    loadLatestIxlavikReleasesAsState().value
                if (valueOrError == null) {
                    // A null value means the load has produced no result yet, so a fixed
                    // placeholder stands in for the status.
                    Text(
                        "Checking for updates",
                        overflow = TextOverflow.Ellipsis,
                        softWrap = true,
                        maxLines = 1,
                        style = LocalTextStyle.current
                    )
                } else if (valueOrError.isFailure()) {
                    // Unlike every other Text here, this one passes no overflow, maxLines or
                    // style, so a long failure message uses Text's defaults and can wrap over
                    // several lines.
                    Text(
                        valueOrError.failure()
                    )
                } else {
                    val releases: IxlavikReleases = valueOrError.value()
                    // The release type comes from settings, not from the loaded list. When it is
                    // null, no lookup is done and releaseInfo stays null.
                    val upgradeReleaseType: ReleaseType? =
                        IxlavikContext.settings.ixlavikReleases.latestUpgradeableReleaseType()
                    val releaseInfo: ReleaseInfo? =
                        if (upgradeReleaseType == null) null else releases[upgradeReleaseType]
                    if (releaseInfo == null) {
                        // The message names the configured upgradeLane's displayName and not the
                        // looked-up type, because in this branch there may be no type at all.
                        Text(
                            "No " + IxlavikContext
                                .settings
                                .ixlavikReleases
                                .upgradeLane
                                .displayName +
                                    " or better release is available yet",
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true,
                            maxLines = 1,
                            style = LocalTextStyle.current
                        )
                    } else if (releaseInfo.versionCode == 22) {  // Version code of this build
                        // This is an equality test only. Any different versionCode, higher or
                        // lower, falls through to the branch that shows the release's details.
                        Text(
                            "Ixlavik is up to date",
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true,
                            maxLines = 1,
                            style = LocalTextStyle.current
                        )
                    } else {
                        // The !! cannot fail here, because releaseInfo is non-null only when
                        // upgradeReleaseType was non-null and used for the lookup.
                        Text(
                            "Latest " + upgradeReleaseType!!.displayName + " Release",
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true,
                            maxLines = 1,
                            style = IxlavikTheme.textStyles.mediumHeading
                        )
                        // This is the only spacer inside the details, so the version name, date
                        // and note follow one another with no gaps.
                        VSpacer(IxlavikTheme.spacing.xxxsmall)
                        Text(
                            releaseInfo.versionName,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true,
                            maxLines = 1,
                            style = LocalTextStyle.current
                        )
                        Text(
                            releaseInfo.displayReleaseDate,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true,
                            maxLines = 1,
                            style = LocalTextStyle.current
                        )
                        // A note longer than one line is cut off with an ellipsis, so only its
                        // start is shown.
                        Text(
                            releaseInfo.releaseNote,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true,
                            maxLines = 1,
                            style = LocalTextStyle.current
                        )
                    }
                    // The link appears both when the build is up to date and when a newer release
                    // is shown. It is left out only when no release was found.
                    if (releaseInfo != null) {
                        // DisableSelection keeps the link text out of any surrounding text
                        // selection.
                        DisableSelection(content = {
                            VSpacer(IxlavikTheme.spacing.xxxsmall)
                            UrlText(
                                "Release web page",
                                releaseInfo.infoUrl
                            )
                        })
                    }
                }
            }
        )
    }
}

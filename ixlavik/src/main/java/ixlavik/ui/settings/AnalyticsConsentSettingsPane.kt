/*
 * Shows the analytics tracking question with two radio choices that write the user's answer into
 * the shared analytics settings. Below them, an explanation is picked from the same stored consent
 * value. The consent has three states, but the buttons can only set Yes or No, so Undecided
 * appears only before the user first picks one.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ixlavik.AnalyticsConsent
import ixlavik.CollectedInformationDescription
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.RadioButtonWithText

@Composable
fun AnalyticsConsentSettingsPane() {
    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Allow analytics tracking of your use of Ixlavik?",
            style = IxlavikTheme.textStyles.mediumHeading
        )

        // Selection state and writes both go to this one settings object; the pane keeps no local
        // copy, so the buttons always reflect the stored value.
        val analyticsSettings = IxlavikContext.settings.analytics
        // IntrinsicSize.Max sizes the column to its widest row, and each row's fillMaxWidth then
        // stretches to that width, so both rows end up equally wide.
        Column(
            modifier = Modifier.width(IntrinsicSize.Max),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Neither button sets Undecided, so this pane cannot return the setting to that state.
            RadioButtonWithText(
                "Consent",
                selected = analyticsSettings.consent == AnalyticsConsent.Yes,
                onSelect = { analyticsSettings.consent = AnalyticsConsent.Yes },
                modifier = Modifier.fillMaxWidth()
            )
            RadioButtonWithText(
                "Decline",
                selected = analyticsSettings.consent == AnalyticsConsent.No,
                onSelect = { analyticsSettings.consent = AnalyticsConsent.No },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Text calls inside this block use the detailed style by default, unless they set their
        // own style.
        ProvideTextStyle(IxlavikTheme.textStyles.detailedText()) {
            when (analyticsSettings.consent) {
                AnalyticsConsent.Yes -> CollectedInformationDescription()
                AnalyticsConsent.No -> Text("No information, other than your declining, is collected.")
                // Undecided shows the prompt and also the full description, so the user can see
                // what would be collected before choosing.
                AnalyticsConsent.Undecided -> {
                    Text("If you consent, anonymous usage data will be collected to help improve Ixlavik.")
                    CollectedInformationDescription()
                }
            }
        }
    }

}

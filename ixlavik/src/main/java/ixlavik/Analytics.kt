/*
 * Keeps the user's analytics consent as a setting that starts as Undecided, and describes in words
 * what would be collected.
 */
package ixlavik

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

enum class AnalyticsConsent {
    Yes,
    No,
    Undecided,
}

class AnalyticsSettings(file: SettingsFile) {
    /**
     * The value is stored by enum name and read back with valueOf, so renaming an entry makes a
     * saved value fail to parse.
     */
    var consent: AnalyticsConsent by file.setting("analytics.consent", AnalyticsConsent.Undecided, AnalyticsConsent::valueOf, AnalyticsConsent::name)
}

@Composable
fun CollectedInformationDescription() {
    Text(
        "What would be collected: the version of Ixlavik, your operating system and screen size, and which " +
            "windows and actions you use; never your fits, names or files. This build has no tracking service, " +
            "so nothing is actually collected or sent."
    )
}

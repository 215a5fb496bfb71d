/*
 * Keeps one snackbar lambda in a JVM field, so every caller shares a single instance that renders
 * each SnackbarData it receives as a Snackbar.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.ui.IxlavikTheme

/**
 * Being an object, it builds that lambda once, when the object is first accessed.
 */
internal object ComposableSingletonsThreePanelScaffoldKt {
    /**
     * Snackbar content capped at the theme's maxSnackbarWidth so it never stretches wider.
     */
    @JvmField
    val snackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            data,
            modifier = Modifier
                .widthIn(max = IxlavikTheme.sizes.maxSnackbarWidth),
        )
    }
}

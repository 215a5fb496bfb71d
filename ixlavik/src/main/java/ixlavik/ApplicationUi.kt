package ixlavik

import androidx.compose.runtime.Composable

import ixlavik.ui.ApplicationTheme
import ixlavik.ui.widgets.ProvideStandardDialogs

/**
 * What a screen needs around it (theme, tooltips, standard dialogs), with no window.
 */
@Composable
fun OffscreenApplicationUi(content: @Composable () -> Unit) {
    ApplicationTheme {
        ProvideStandardDialogs(content)
    }
}

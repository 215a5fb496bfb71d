package ixlavik.ui.widgets

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

/**
 * Focuses the dismiss button and switches to keyboard input mode.
 */
internal fun requestDismissFocus(
    dismissFocusRequester: FocusRequester,
    inputModeManager: InputModeManager,
) {
    dismissFocusRequester.requestFocus()

    // After focusing, keyboard mode is requested so the dismiss button is the keyboard target.
    inputModeManager.requestInputMode(InputMode.Keyboard)
}

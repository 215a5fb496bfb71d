package ixlavik.ui.widgets

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

/**
 * Focuses the confirm button and switches to keyboard input mode.
 */
internal fun requestConfirmFocus(
    confirmFocusRequester: FocusRequester,
    inputModeManager: InputModeManager,
) {
    confirmFocusRequester.requestFocus()

    // After focusing, keyboard mode is requested so the confirm button is the keyboard target.
    inputModeManager.requestInputMode(InputMode.Keyboard)
}

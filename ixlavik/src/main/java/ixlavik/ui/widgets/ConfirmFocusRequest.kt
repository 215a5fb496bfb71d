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
    // Keyboard mode first: in touch mode the button can't take focus.
    inputModeManager.requestInputMode(InputMode.Keyboard)
    confirmFocusRequester.requestFocus()
}

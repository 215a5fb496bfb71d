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
    // Keyboard mode first: in touch mode the button can't take focus.
    inputModeManager.requestInputMode(InputMode.Keyboard)
    dismissFocusRequester.requestFocus()
}

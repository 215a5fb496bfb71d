// Stands in for the helper library's keyboard shortcuts (compose.input).
package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyInputModifierNode
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.compose.ui.node.ModifierNodeElement
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import java.awt.event.KeyEvent as AwtKeyEvent

/** A key with the exact modifier keys that must be held with it. */
data class KeyShortcut(
    val key: Key,
    val ctrl: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
    val meta: Boolean = false,
) {
    /** E.g. "Ctrl-C", "Shift-1", "Delete". */
    val displayText: String
        get() = listOfNotNull(
            "Ctrl".takeIf { ctrl },
            "Alt".takeIf { alt },
            "Shift".takeIf { shift },
            "Meta".takeIf { meta },
            AwtKeyEvent.getKeyText(key.nativeKeyCode),
        ).joinToString("-")

    fun matches(event: KeyEvent) = event.type == KeyEventType.KeyDown && event.key == key &&
            event.isCtrlPressed == ctrl && event.isShiftPressed == shift &&
            event.isAltPressed == alt && event.isMetaPressed == meta
}

/** Runs [action] when a key-down matching [shortcut] reaches this element, and consumes the event. */
fun Modifier.onKeyShortcut(shortcut: KeyShortcut, action: suspend () -> Unit): Modifier =
    this then KeyShortcutElement(shortcut, action)

private data class KeyShortcutElement(
    val shortcut: KeyShortcut,
    val action: suspend () -> Unit,
) : ModifierNodeElement<KeyShortcutNode>() {
    override fun create() = KeyShortcutNode(shortcut, action)

    override fun update(node: KeyShortcutNode) {
        node.shortcut = shortcut
        node.action = action
    }
}

private class KeyShortcutNode(
    var shortcut: KeyShortcut,
    var action: suspend () -> Unit,
) : Modifier.Node(), KeyInputModifierNode {
    override fun onKeyEvent(event: KeyEvent) = shortcut.matches(event).also { matched ->
        // Undispatched, so an action that doesn't suspend is done before the next key event.
        if (matched) coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) { action() }
    }

    override fun onPreKeyEvent(event: KeyEvent) = false
}

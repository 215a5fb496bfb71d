package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut

import java.awt.Desktop
import java.net.URI

/**
 * A table cell's text and tooltip; [maxWidth] caps the tooltip's width.
 */
class TextAndTooltip(
    val text: String,
    val textColour: Color = Color.Unspecified,
    val tooltip: (@Composable () -> Unit)?,
    val maxWidth: Dp? = 400.dp,
)

interface PaneDescriptor {
    val title: String
    val icon: @Composable (Modifier) -> Unit
}

@Composable
fun RadioButtonWithText(text: String, selected: Boolean, onSelect: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.selectable(selected = selected, role = Role.RadioButton, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(text)
    }
}

/**
 * A link: clicking it opens [url] in the browser, where the platform supports that.
 */
@Composable
fun UrlText(text: String, url: String) {
    Text(
        text = text,
        modifier = Modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(URI(url))
                }
            },
        color = MaterialTheme.colors.primary,
        textDecoration = TextDecoration.Underline,
    )
}

/** The background of a chosen row: a fit in the list, a suggestion. */
@Composable
fun Modifier.selectedBackground(selected: Boolean) = background(if (selected) MaterialTheme.colors.primary.copy(alpha = 0.15f) else Color.Transparent)

/** Up and Down choose one of [count] suggestions in [selected], before a text field moves its cursor with them. */
fun Modifier.suggestionKeys(count: Int, selected: MutableState<Int>) = onPreviewKeyEvent { event ->
    val step = mapOf(Key.DirectionUp to -1, Key.DirectionDown to 1).entries.firstOrNull { KeyShortcut(it.key).matches(event) }?.value
    if (step != null) selected.value = (selected.value + step).coerceIn(0, (count - 1).coerceAtLeast(0))
    step != null
}

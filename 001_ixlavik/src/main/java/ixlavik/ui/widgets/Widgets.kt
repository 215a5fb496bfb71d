package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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

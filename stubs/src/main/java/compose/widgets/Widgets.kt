// Stands in for the helper library's small widgets (compose.widgets).
package compose.widgets

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

class ContentWithScrollbarScope internal constructor(val scrollState: ScrollState)

/** Content with a vertical scrollbar beside it; the content applies `verticalScroll(scrollState)` itself. */
@Composable
fun ContentWithScrollbar(modifier: Modifier = Modifier, content: @Composable ContentWithScrollbarScope.() -> Unit) {
    val scrollState = rememberScrollState()
    Row(modifier) {
        Box(Modifier.weight(1f)) {
            ContentWithScrollbarScope(scrollState).content()
        }
        VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.fillMaxHeight())
    }
}

@Composable
fun VerticallyCenteredRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: @Composable RowScope.() -> Unit,
) = Row(modifier, horizontalArrangement, Alignment.CenterVertically, content)

@Composable
fun FlatButtonWithText(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = TextButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }

/** The default content of an item row: only its text. */
@Composable
fun defaultTextItemContent(text: String) = Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)

/*
 * Lays out the settings window as a 220 dp list of the SettingsPane entries beside the chosen
 * pane's content. The choice lives in one remembered state in SettingsWindowContent. Each
 * PaneListItem's click writes its pane into that state, which recomposes both the list's
 * highlighting and the right side. The right side gets a scrollbar and vertical scrolling only
 * when the chosen pane is vertically scrollable.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import compose.widgets.ContentWithScrollbar

import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText
import ixlavik.ui.widgets.PaneDescriptor

/**
 * The settings window's content: the list of panes, starting on [SettingsPane.default], and the chosen pane.
 */
@Composable
fun SettingsWindowContent() {
    // Remembered rather than saved, so the choice survives recomposition but starts again at the
    // default whenever this content enters the composition anew.
    var selected by remember { mutableStateOf(SettingsPane.default) }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(220.dp).padding(vertical = IxlavikTheme.spacing.small)) {
            for (pane in SettingsPane.entries) {
                // A row is highlighted when its pane equals the current choice, and clicking a row
                // makes that pane the choice.
                PaneListItem(pane, selected = pane == selected, onClick = { selected = pane })
            }
        }
        // Keyed so that each pane starts at its top
        key(selected) {
            // Inside the ContentWithScrollbar content lambda, scrollState is resolved from that
            // lambda's scope and drives the Box's scrolling. Panes that are not scrollable get a
            // plain Box and must fit its height.
            if (selected.verticallyScrollable) {
                ContentWithScrollbar(Modifier.weight(1f).fillMaxHeight()) {
                    Box(Modifier.verticalScroll(scrollState)) { selected.content() }
                }
            } else {
                // weight(1f) gives the pane all the width left after the fixed 220 dp list.
                Box(Modifier.weight(1f)) { selected.content() }
            }
        }
    }
}

@Composable
private fun PaneListItem(pane: PaneDescriptor, selected: Boolean, onClick: () -> Unit) {
    // The tint and selectable come before the padding, so the highlight fills the whole row
    // including its padding, and the whole row is the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colors.primary.copy(alpha = 0.15f) else Color.Transparent)
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = IxlavikTheme.spacing.medium, vertical = IxlavikTheme.spacing.xsmall),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        pane.icon(Modifier.size(20.dp))
        SingleLineText(pane.title)
    }
}

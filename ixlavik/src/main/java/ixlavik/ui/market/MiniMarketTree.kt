/*
 * Builds a collapsible market tree under a heading and hides every group whose subtree holds no
 * item that passes the filter. Expanded groups and the picked item are kept as local state, and
 * the picked item is passed down to each expanded group's item list to be highlighted. Picking an
 * item also moves focus to the outer column, whose key handler turns Enter into activation of the
 * picked item.
 */
package ixlavik.ui.market

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

import compose.widgets.ContentWithScrollbar

import eve.data.EveItemType
import eve.data.MarketGroup

import ixlavik.ui.IxlavikTheme.spacing
import ixlavik.ui.IxlavikTheme.textStyles
import ixlavik.ui.SingleLineText

/**
 * [rootGroups] as a tree under [title], with only the items passing [filter] and the groups holding any.
 * Clicking an item picks it; double-clicking it, or Enter while it's picked, activates it.
 */
@Composable
fun MiniMarketTree(
    rootGroups: List<MarketGroup>,
    title: String,
    filter: (EveItemType) -> Boolean,
    onItemPicked: (EveItemType) -> Unit,
    onItemActivated: (EveItemType) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds expanded groups by equality. The list survives recomposition but not the tree leaving
    // the composition.
    val expanded = remember { mutableStateListOf<MarketGroup>() }
    // Kept here rather than taken from the caller, so the highlight and the Enter target follow
    // the last item clicked in this tree.
    var picked: EveItemType? by remember { mutableStateOf(null) }
    // The tree, not the clicked row, takes the focus, so that Enter reaches it
    val focusRequester = remember { FocusRequester() }
    val pick = { itemType: EveItemType ->
        picked = itemType
        focusRequester.requestFocus()
        onItemPicked(itemType)
    }

    // Recursive: true when the group, or any group below it, has an item that passes the filter.
    // The walk is repeated each time a group is composed.
    fun MarketGroup.hasItem(): Boolean = itemTypes.any(filter) || children.any { it.hasItem() }

    @Composable
    fun Group(group: MarketGroup, depth: Int) {
        // A group with nothing to show draws no header at all, and neither does anything below it.
        if (!group.hasItem()) return
        val isExpanded = group in expanded
        // Clicking the header toggles the group: remove returns false when the group wasn't
        // expanded, and only then is it added.
        SingleLineText(
            text = (if (isExpanded) "▾ " else "▸ ") + group.name,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { if (!expanded.remove(group)) expanded.add(group) }
                .padding(start = spacing.medium * depth, top = spacing.xxxsmall, bottom = spacing.xxxsmall),
        )
        // Child groups come before the group's own items, and the items are indented one level
        // deeper than the header.
        if (isExpanded) {
            for (child in group.children) {
                Group(child, depth + 1)
            }
            MarketGroupItemsList(
                itemTypes = group.itemTypes.filter(filter),
                picked = picked,
                onItemPicked = pick,
                onItemActivated = onItemActivated,
                modifier = Modifier.padding(start = spacing.medium * (depth + 1)),
            )
        }
    }

    // focusRequester sits before focusable in the chain so that requesting focus targets this
    // column.
    Column(
        modifier
            .focusRequester(focusRequester)
            .onKeyEvent { event ->
                val item = picked?.takeIf { (event.key == Key.Enter) && (event.type == KeyEventType.KeyDown) }
                // Returns true, which consumes the event, only for an Enter key-down while an item
                // is picked. Other keys and key-ups pass on.
                item?.also(onItemActivated) != null
            }
            .focusable()
    ) {
        SingleLineText(title, style = textStyles.mediumHeading, modifier = Modifier.padding(bottom = spacing.small))
        ContentWithScrollbar {
            Column(Modifier.verticalScroll(scrollState)) {
                for (group in rootGroups) {
                    Group(group, 0)
                }
            }
        }
    }
}

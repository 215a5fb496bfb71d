/*
 * Shows one fitted item's details: its type's name, its description when it has one, and a grid
 * that compares each attribute's base value on the type with the value the item has in its fit.
 * The description is converted from its style tags once per type. Attribute rows are picked from
 * Attributes.all, so they follow that list's order. A value that differs from its base is drawn
 * bold in the theme's primary color, so the effects the fit applies stand out.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.widgets.ContentWithScrollbar
import compose.widgets.SimpleGrid
import compose.widgets.TextCell

import eve.data.Attributes

import ixlavik.fitting.EveItem
import ixlavik.ui.IxlavikTheme.spacing
import ixlavik.ui.IxlavikTheme.textStyles
import ixlavik.ui.SingleLineText
import ixlavik.utils.simpleStyleTagsToAnnotatedString
import ixlavik.utils.trimNewlinesFromEnd

import java.math.RoundingMode

/**
 * The item info window's content: [item]'s name, description, and attributes as computed in its fit.
 */
@Composable
fun ItemInfo(item: EveItem<*>, modifier: Modifier = Modifier) {
    val type = item.type
    // Keyed on type, so the tag conversion runs again only when another type is shown, not on
    // every recomposition.
    val description = remember(type) { type.description.simpleStyleTagsToAnnotatedString().trimNewlinesFromEnd() }
    // With those the item lacks but an effect changed, e.g. a ship's resonances
    val attributes = Attributes.all.filter { type.hasAttribute(it) || (item.attributeValue(it) != type.attributeValue(it)) }
    ContentWithScrollbar(modifier) {
        Column(
            modifier = Modifier.verticalScroll(scrollState).padding(spacing.edgeMargins),
            verticalArrangement = Arrangement.spacedBy(spacing.medium),
        ) {
            SingleLineText(type.name, style = textStyles.mediumHeading)
            if (description.isNotEmpty()) {
                Text(description, style = textStyles.detailedText())
            }
            // The attribute name column takes whatever width is left, and both number columns are
            // fixed at 88 dp so values line up across rows.
            SimpleGrid(columnSizes = listOf(Dp.Unspecified, 88.dp, 88.dp)) {
                headerRow {
                    TextCell(0, "Attribute")
                    TextCell(1, "Base")
                    TextCell(2, "Value")
                }
                attributes.forEachIndexed { index, attribute ->
                    val base = type.attributeValue(attribute)
                    val value = item.attributeValue(attribute)
                    // Merging descendants lets accessibility services read a row's name and both
                    // of its values as one node.
                    row(index, Modifier.semantics(mergeDescendants = true) {}) {
                        cell(0) { SingleLineText(attribute.displayName) }
                        cell(1) { SingleLineText(base.asAttributeValue()) }
                        cell(2) {
                            // This compares the raw doubles, not the rounded text, so a base of
                            // 1.0 and a value of 1.0001 both print as "1" yet the value is still
                            // marked bold.
                            val changed = value != base
                            Text(
                                text = value.asAttributeValue(),
                                color = if (changed) MaterialTheme.colors.primary else Color.Unspecified,
                                fontWeight = if (changed) FontWeight.Bold else null,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Rounds half up to three decimals, then drops trailing zeros, so 0.12345 gives "0.123" and 2.0
 * gives "2". toPlainString keeps whole numbers out of exponent form: 1500.0 becomes 1.5E+3 after
 * stripping but prints as "1500".
 */
private fun Double.asAttributeValue() =
    toBigDecimal().setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

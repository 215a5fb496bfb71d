// Stands in for the helper library's non-lazy table (compose.widgets SimpleGrid and its scopes).
package compose.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.isSpecified

/**
 * A table whose rows are stacked by their index; cells are placed by column index and are as wide
 * as their columns. [Dp.Unspecified] columns share the width the fixed ones leave.
 */
@Composable
fun SimpleGrid(
    columnSizes: List<Dp>,
    modifier: Modifier = Modifier,
    defaultRowModifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable GridScope.() -> Unit,
) {
    val scope = GridScope(columnSizes, defaultRowModifier, verticalAlignment)
    Layout({ scope.content() }, modifier) { measurables, constraints ->
        // Anything that isn't a row stays after the row composed before it.
        var index = Int.MIN_VALUE
        val rows = measurables
            .map { index = it.layoutId as? Int ?: index; index to it }
            .sortedBy { it.first }
            .map { it.second.measure(constraints.copy(minHeight = 0)) }
        layout(
            constraints.constrainWidth(rows.maxOfOrNull { it.width } ?: 0),
            constraints.constrainHeight(rows.sumOf { it.height }),
        ) {
            // Placement runs again on its own when the grid scrolls
            var y = 0
            rows.forEach { it.place(0, y); y += it.height }
        }
    }
}

/**
 * The second call form names the same values differently: [modifier] is the default row modifier
 * and [contentModifier] the grid's own.
 */
@Composable
fun SimpleGrid(
    columns: List<Dp>,
    modifier: Modifier,
    verticalAlignment: Alignment.Vertical,
    contentModifier: Modifier,
    content: @Composable GridScope.() -> Unit,
) = SimpleGrid(
    columnSizes = columns,
    modifier = contentModifier,
    defaultRowModifier = modifier,
    verticalAlignment = verticalAlignment,
    content = content,
)

class GridScope internal constructor(
    internal val columns: List<Dp>,
    private val defaultRowModifier: Modifier,
    internal val verticalAlignment: Alignment.Vertical,
    private val rowIndex: Int = 0,
) {
    /** Row [index]; [modifier] replaces the grid's default row modifier. Inside [inRow] the index may be left out. */
    @Composable
    fun row(
        index: Int = rowIndex,
        modifier: Modifier = defaultRowModifier,
        content: @Composable GridRowScope.() -> Unit,
    ) = GridRow(index, modifier, GridRowScope(this), content)

    /** Lets [content] produce row [index] through helpers that aren't told the index. */
    @Composable
    fun inRow(index: Int, content: @Composable GridScope.() -> Unit) =
        GridScope(columns, defaultRowModifier, verticalAlignment, index).content()

    /** The header row; it comes before every other row. */
    @Composable
    fun headerRow(modifier: Modifier = Modifier, content: @Composable HeaderRowScope.() -> Unit) =
        GridRow(Int.MIN_VALUE, modifier, HeaderRowScope(this), content)

    open class GridRowScope internal constructor(private val grid: GridScope) {
        @Composable
        fun cell(
            column: Int,
            colSpan: Int = 1,
            modifier: Modifier = Modifier,
            contentAlignment: Alignment = Alignment.TopStart,
            content: @Composable GridCellScope.() -> Unit,
        ) {
            Box(
                modifier = Modifier.gridCell(grid.columns, column, colSpan).then(modifier),
                contentAlignment = contentAlignment,
            ) {
                GridCellScope(this).content()
            }
        }

        @Composable
        fun emptyCell(column: Int) = cell(column) {}
    }

    class GridCellScope internal constructor(scope: BoxScope) : BoxScope by scope
}

class HeaderRowScope internal constructor(grid: GridScope) : GridScope.GridRowScope(grid) {
    @Composable
    fun EmptyCell(index: Int) = emptyCell(index)
}

@Composable
fun HeaderRowScope.TextCell(index: Int, text: String) = cell(index) {
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
private fun <S : GridScope.GridRowScope> GridScope.GridRow(
    index: Int,
    modifier: Modifier,
    scope: S,
    content: @Composable S.() -> Unit,
) {
    Layout({ scope.content() }, Modifier.layoutId(index).then(modifier).fillMaxWidth()) { measurables, constraints ->
        val cells = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        val height = constraints.constrainHeight(cells.maxOfOrNull { it.height } ?: 0)
        layout(constraints.constrainWidth(cells.maxOfOrNull { it.width } ?: 0), height) {
            cells.forEach { it.place(0, verticalAlignment.align(it.height, height)) }
        }
    }
}

// Each cell lays itself out (leading space included) from the row's width, so a cell keeps its
// column even when wrapped in another layout, e.g. AnimatedVisibility.
private fun Modifier.gridCell(columns: List<Dp>, column: Int, colSpan: Int) = layout { measurable, constraints ->
    val fixed = columns.sumOf { if (it.isSpecified) it.roundToPx() else 0 }
    val flexible = columns.count { !it.isSpecified }.coerceAtLeast(1)
    val free = if (constraints.hasBoundedWidth) (constraints.maxWidth - fixed).coerceAtLeast(0) / flexible else 0
    val widths = columns.map { if (it.isSpecified) it.roundToPx() else free }
    val x = widths.take(column).sum()
    val width = widths.subList(column, column + colSpan).sum()
    val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
    layout(constraints.constrainWidth(x + width), placeable.height) { placeable.place(x, 0) }
}

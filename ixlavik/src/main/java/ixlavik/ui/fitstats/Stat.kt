package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import ixlavik.ui.fiteditor.ValueWithDescription

/**
 * One cell of a [StatsTable]: a caption over a value, and what its tooltip shows.
 */
class Stat(
    val label: String,
    val value: String,
    val tooltipValues: List<ValueWithDescription> = emptyList(),
    val extraTooltipContent: (@Composable ColumnScope.() -> Unit)? = null,
)

/*
 * Holds one composable lambda that passes its fit list and modifier unchanged to
 * DistanceTravelledGraph.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsDistanceTravelledGraphKt {
val distanceTravelledGraphLambda: @Composable (List<GraphFit>, Modifier) -> Unit = { fits, modifier ->
	DistanceTravelledGraph(fits = fits, modifier = modifier)
}
}

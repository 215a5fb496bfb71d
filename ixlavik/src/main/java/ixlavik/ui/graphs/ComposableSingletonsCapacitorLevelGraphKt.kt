/*
 * Holds one composable lambda that passes its fit list and modifier unchanged to
 * CapacitorLevelGraph.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsCapacitorLevelGraphKt {
val capacitorLevelGraphLambda: @Composable (List<GraphFit>, Modifier) -> Unit = { fits, modifier ->
	CapacitorLevelGraph(fits = fits, modifier = modifier)
}
}

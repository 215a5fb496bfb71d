/*
 * Keeps the composable lambdas for the damage graph's grid rows: an empty row body, per-target
 * info cells and two fixed text labels.
 */
package ixlavik.ui.graphs

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope

internal object ComposableSingletonsDamageGraphKt {
val emptyRowLambda: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = { _: GraphSource, _: Int ->
}

/**
 * The cast throws ClassCastException when the row's source is not a DamageTarget; the column index
 * is passed on unchanged.
 */
val targetRowInfoLambda: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = { target: GraphSource, firstInfoColumnIndex: Int ->
	target as DamageTarget
	DamageTargetRowInfoCells(target, firstInfoColumnIndex)
}

val signatureRadiusLabelLambda: @Composable () -> Unit = {
	Text(text = "Signature Radius")
}

val maxVelocityLabelLambda: @Composable () -> Unit = {
	Text(text = "Max. Velocity")
}
}

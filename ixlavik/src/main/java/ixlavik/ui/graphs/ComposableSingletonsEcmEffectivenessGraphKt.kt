/*
 * Keeps the composable lambdas for the ECM effectiveness grid rows: an empty row body, per-target
 * info cells and a sensor strength label.
 */
package ixlavik.ui.graphs

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope

internal object ComposableSingletonsEcmEffectivenessGraphKt {
val emptyRowLambda: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = { _: GraphSource, _: Int ->
}

/**
 * The cast throws ClassCastException if the row's source is not an EcmTarget.
 */
val ecmTargetRowInfoLambda: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = { target: GraphSource, firstInfoColumnIndex: Int ->
	target as EcmTarget
	EcmTargetRowInfoCells(target, firstInfoColumnIndex)
}

val sensorStrengthLabelLambda: @Composable () -> Unit = {
	Text(text = "Sensor Strength")
}
}

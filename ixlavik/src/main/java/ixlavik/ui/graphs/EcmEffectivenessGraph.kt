/*
 * Graphs, by distance, the chance that a fit's active ECM modules jam a target of the given sensor
 * strength; the target lives in the window's shared map, so its strength survives pane switches.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import compose.widgets.GridScope

import eve.data.Attributes
import eve.data.fractionAsPercentage

import ixlavik.FitHandle

/** The ECM graph's target, with the strength of its sensors. */
class EcmTarget : GraphSource {
    var sensorStrength by mutableStateOf(20.0)
}

@Composable
fun GridScope.GridRowScope.EcmTargetRowInfoCells(target: EcmTarget, firstInfoColumnIndex: Int) =
    cell(firstInfoColumnIndex) { NumberField(target.sensorStrength) { target.sensorStrength = it } }

@Composable
internal fun EcmEffectivenessGraphPane(fit: FitHandle) = with(ComposableSingletonsEcmEffectivenessGraphKt) {
    val target = rememberInWindow(EcmTarget::class) { EcmTarget() }
    // A module's magnitude is its highest ecmStrength value if positive; after range falloff the
    // strengths combine as independent jam chances, e.g. 10 and 5 against 20 give 1 − 0.5 × 0.75 =
    // 0.625.
    GraphPane(fit, listOf(sensorStrengthLabelLambda), emptyRowLambda, target, ecmTargetRowInfoLambda) { fits, modifier ->
        EffectGraph(fits, modifier, "ECM", { it.fractionAsPercentage(0) }, { m ->
            Attributes.ecmStrength.values.maxOf(m::attributeValue).takeIf { it > 0 }
        }) { ecmJamChance(it, target.sensorStrength) }
    }
}

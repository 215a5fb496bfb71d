/*
 * Holds the graphs window: the graph kinds, the pane that picks the fits to compare and edits an
 * optional target, and the shared drawing code. Panes share two composition locals, the list of
 * added fits and a state map, so switching kinds keeps fits and targets. Each pane's graph draws
 * through LineGraph, mostly via EffectGraph, which turns each fit's active ranged modules and
 * drones into a Curve sampled at 101 points. Effect graphs differ only in how they size one effect
 * and how effects combine: summed, stacked as percentages, or as jam chances.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.GridScope
import compose.widgets.SimpleGrid

import eve.data.Attribute
import eve.data.Attributes
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDistance
import eve.data.asHitpointsPerSecond
import eve.data.asPercentage
import eve.data.asSignatureRadius

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText
import ixlavik.ui.widgets.RadioButtonWithText
import ixlavik.ui.widgets.selectedBackground
import ixlavik.ui.widgets.suggestionKeys

import kotlin.math.abs

import kotlinx.coroutines.launch

/**
 * Title and pane for each graph kind, in radio-button order; the first is selected when the window
 * opens.
 */
private val graphKinds = with(ComposableSingletonsGraphsWindowKt) {
    listOf(
        "Damage" to damageGraphPane,
        "Remote Repairs" to remoteRepairsGraphPane,
        "Energy Neutralization" to energyNeutralizationGraphPane,
        "ECM Effectiveness" to ecmEffectivenessGraphPane,
        "Webification" to webificationGraphPane,
        "Targeting Range Dampening" to targetingRangeDampeningGraphPane,
        "Scan Resolution Dampening" to scanResolutionDampeningGraphPane,
        "Turret Range Disruption" to turretRangeDisruptionGraphPane,
        "Missile Range Disruption" to missileRangeDisruptionGraphPane,
        "Target Painting" to targetPaintingGraphPane,
        "Capacitor Level" to capacitorLevelGraphPane,
        "Capacitor Regeneration" to capacitorRegenerationGraphPane,
        "Shield Regeneration" to shieldRegenerationGraphPane,
        "Speed" to speedGraphPane,
        "Distance Travelled" to distanceTravelledGraphPane,
        "Lock Time" to lockTimeGraphPane,
        "Generic Effect" to genericEffectGraphPane,
    )
}

/** The graphs window: the graph kinds, and the chosen one's pane for [initialFit] (or the first fit). */
@Composable
fun GraphsWindowContent(initialFit: FitHandle?) {
    var kind by remember { mutableStateOf(graphKinds[0]) }
    // Remembered once, so the first fit listed at that moment stays the window's default.
    val fit = initialFit ?: remember { IxlavikContext.fits.handles.firstOrNull() }
    // Shared, so a fit added in one pane stays in the others
    CompositionLocalProvider(LocalGraphFits provides remember { mutableStateListOf() }, LocalGraphState provides remember { mutableMapOf() }) {
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.width(250.dp)) {
                graphKinds.forEach { RadioButtonWithText(it.first, it == kind, { kind = it }) }
            }
            Box(Modifier.weight(1f).padding(IxlavikTheme.spacing.edgeMargins)) {
                // Keying on kind and fit drops the pane's remembered state on a switch; what must
                // persist goes through the shared map or fit list.
                if (fit == null) Text("No fits") else key(kind, fit) { kind.second(fit) }
            }
        }
    }
}

/** A row of the sources grid: a fit or a target. */
interface GraphSource

/**
 * A fit in the graphs: the handle gives its name and removal, the Fit the stats the curves read.
 */
class GraphFit(val handle: FitHandle, val fit: Fit) : GraphSource

/** A graph's curve: its value at each x in `0..xMax`. */
class Curve(val xMax: Double, val y: (Double) -> Double)

/**
 * The default is a fresh list, used only outside GraphsWindowContent's provider.
 */
private val LocalGraphFits = staticCompositionLocalOf { mutableStateListOf<GraphFit>() }

// What the window keeps while its panes come and go: the targets, and that the first fit was added
private val LocalGraphState = staticCompositionLocalOf { mutableMapOf<Any, Any>() }

/**
 * Returns the map's value for key, creating it on first use; the cast is unchecked, so a key must
 * not be reused for a value of another type.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun <T : Any> rememberInWindow(key: Any, create: () -> T) = LocalGraphState.current.getOrPut(key, create) as T

/**
 * Six colours cycled by curve index, so a seventh fit reuses the first's colour; the legend uses
 * the same index.
 */
private fun graphColor(index: Int) = Color(listOf(0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1)[index % 6])

/** The sources grid (the fits, from [fit] on, then [target]) over the [graph]; info cells are under [infoLabels]. */
@Composable
internal fun GraphPane(
    fit: FitHandle?,
    infoLabels: List<@Composable () -> Unit> = emptyList(),
    fitRowInfo: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = ComposableSingletonsGraphsWindowKt.emptyFitRowInfo,
    target: GraphSource? = null,
    targetRowInfo: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = fitRowInfo,
    graph: @Composable (List<GraphFit>, Modifier) -> Unit,
) = with(ComposableSingletonsGraphsWindowKt) {
    val fits = LocalGraphFits.current
    val scope = rememberCoroutineScope()
    // A handle already listed is not added again, so a fit appears at most once.
    suspend fun add(handle: FitHandle) {
        if (fits.none { it.handle == handle }) fits += GraphFit(handle, IxlavikContext.fits.engineFitOf(handle))
    }
    val windowState = LocalGraphState.current
    // put returns the previous value, so only the first pane in a window adds its initial fit, and
    // a removed initial fit isn't re-added when switching kinds.
    LaunchedEffect(Unit) { if (windowState.put("first fit added", true) == null) fit?.let { add(it) } }
    // A flexible name column, a 140 dp column per info label and a 28 dp close column; info
    // columns start at index 1.
    val columns = listOf(Dp.Unspecified) + infoLabels.map { 140.dp } + 28.dp
    Column(Modifier.fillMaxSize()) {
        SimpleGrid(columnSizes = columns, modifier = Modifier.fillMaxWidth()) {
            headerRow {
                infoLabels.forEachIndexed { i, label -> cell(1 + i) { label() } }
            }
            fits.forEachIndexed { i, graphFit ->
                row(i) {
                    cell(0) { Row { fitLabel(graphFit.handle, "") } }
                    fitRowInfo(graphFit, 1)
                    // Removing from the shared list removes the fit from every pane.
                    cell(columns.lastIndex) { Icons.Close(Modifier.size(16.dp).clickable { fits.remove(graphFit) }) }
                }
            }
            // The add-fit row follows the fits; the target row, if any, comes after it at
            // fits.size + 1.
            row(fits.size) {
                cell(0) {
                    var query by remember { mutableStateOf("") }
                    val suggestions by produceState(emptyList<FitHandle>(), query) {
                        // Recomputed on each query change; a blank query gives no suggestions, and
                        // at most 8 are shown.
                        value = if (query.isBlank()) emptyList() else IxlavikContext.fitsAutoSuggest(query).take(8)
                    }
                    // Re-created whenever the suggestions change, so the selection goes back to
                    // the first one.
                    val selected = remember(suggestions) { mutableStateOf(0) }
                    // Clears the query first, which empties the suggestions, then adds the fit in
                    // the pane's coroutine scope.
                    val pick = { handle: FitHandle -> query = ""; scope.launch { add(handle) } }
                    if (query.isEmpty()) addFitPlaceholder()
                    Column {
                        // Enter adds the selected suggestion; with no suggestions it does nothing.
                        BasicTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .suggestionKeys(suggestions.size, selected)
                                .onKeyShortcut(KeyShortcut(Key.Enter)) { suggestions.getOrNull(selected.value)?.let(pick) },
                            singleLine = true,
                            textStyle = LocalTextStyle.current,
                        )
                        suggestions.forEachIndexed { i, handle ->
                            Row(Modifier.fillMaxWidth().selectedBackground(i == selected.value).clickable { pick(handle) }) {
                                fitLabel(handle, query)
                            }
                        }
                    }
                }
            }
            if (target != null) row(fits.size + 1) {
                cell(0) { SingleLineText("Target") }
                targetRowInfo(target, 1)
            }
        }
        graph(fits, Modifier.fillMaxWidth().weight(1f).padding(top = IxlavikTheme.spacing.medium))
    }
}

/** An editable number; only values it [takes] (by default positive ones) are taken, and a refused one shows red. */
@Composable
internal fun NumberField(value: Double, takes: (Double) -> Boolean = { it > 0 }, onValueChange: (Double) -> Unit) {
    // Initialised from value once, with a trailing ".0" cut (125.0 shows as 125); later changes of
    // value don't reset the text.
    var text by remember { mutableStateOf(value.toString().removeSuffix(".0")) }
    // False for text that doesn't parse or that takes refuses, e.g. "0" or "abc" with the default;
    // such text shows red.
    val taken = text.toDoubleOrNull()?.let(takes) == true
    // The text always updates, but onValueChange only gets accepted numbers, so the model keeps
    // its last good value while a refused one shows.
    BasicTextField(
        value = text,
        onValueChange = { text = it; it.toDoubleOrNull()?.takeIf(takes)?.let(onValueChange) },
        modifier = Modifier.background(Color.Gray.copy(alpha = 0.1f)),
        textStyle = LocalTextStyle.current.copy(color = if (taken) Color.Unspecified else MaterialTheme.colors.error),
        singleLine = true,
    )
}

/** A curve per fit, with axes, ticks and a legend that says [missing] for fits without one. */
@Composable
internal fun LineGraph(
    fits: List<GraphFit>,
    xFormat: (Double) -> String,
    yFormat: (Double) -> String,
    missing: String,
    modifier: Modifier,
    curve: (Fit) -> Curve?,
) {
    val curves = fits.map { curve(it.fit) }
    // The widest curve sets the shared x axis; with no curve or all ranges ≤ 0 it falls back to 1,
    // so at() never divides by zero.
    val xMax = curves.maxOfOrNull { it?.xMax ?: 0.0 }?.takeIf { it > 0 } ?: 1.0
    // 101 evenly spaced samples, e.g. every 150 m for xMax 15000.
    val xs = List(101) { xMax * it / 100 }
    // Each curve ends at its own range
    val ys = curves.map { c -> c?.let { xs.filter { it <= c.xMax }.map { x -> c.y(x).takeIf { it.isFinite() } ?: 0.0 } } }
    // Adding 0 keeps zero on the y axis and the list non-empty for min and max; non-finite values
    // were already replaced by 0.
    val values = ys.filterNotNull().flatten() + 0.0
    // Both ends get 10% headroom: values from 0 to 50 give an axis from 0 over a span of 55, and
    // an all-zero graph gets span 1.
    val yMin = values.min() * 1.1
    val ySpan = (values.max() * 1.1 - yMin).takeIf { it > 0 } ?: 1.0
    val measurer = rememberTextMeasurer()
    val textStyle = IxlavikTheme.textStyles.caption.copy(color = MaterialTheme.colors.onSurface)
    Column(modifier) {
        // Drawn only if some fit has a curve; otherwise only the legend shows.
        if (ys.any { it != null }) Canvas(Modifier.fillMaxWidth().weight(1f)) {
            // The margins leave room for the y labels on the left and the x labels below.
            val (left, top) = 72.dp.toPx() to 8.dp.toPx()
            val (right, bottom) = size.width - 40.dp.toPx() to size.height - 20.dp.toPx()
            // Maps data to pixels, flipping y so larger values sit higher; the midpoint of both
            // ranges lands at the plot's centre.
            fun at(x: Double, y: Double) =
                Offset(left + (x / xMax).toFloat() * (right - left), bottom - ((y - yMin) / ySpan).toFloat() * (bottom - top))
            // Five ticks per axis, at 0, ¼, ½, ¾ and the whole range, labelled with the axis
            // formatters.
            for (i in 0..4) {
                val (x, y) = at(xMax * i / 4, yMin + ySpan * i / 4)
                val xText = measurer.measure(xFormat(xMax * i / 4), textStyle)
                drawText(xText, topLeft = Offset(x - xText.size.width / 2, bottom + 2.dp.toPx()))
                val yText = measurer.measure(yFormat(yMin + ySpan * i / 4), textStyle)
                drawText(yText, topLeft = Offset(left - yText.size.width - 4.dp.toPx(), y - yText.size.height / 2))
            }
            drawLine(Color.Gray, at(0.0, yMin), at(0.0, yMin + ySpan))
            // The x axis is drawn at y = 0, which rises above the bottom edge when values go
            // negative.
            drawLine(Color.Gray, at(0.0, 0.0), at(xMax, 0.0))
            ys.forEachIndexed { i, line ->
                val path = Path()
                // A curve's points pair with the first xs, since its samples stop at its own xMax.
                line?.forEachIndexed { j, y -> at(xs[j], y).let { if (j == 0) path.moveTo(it.x, it.y) else path.lineTo(it.x, it.y) } }
                drawPath(path, graphColor(i), style = Stroke(2.dp.toPx()))
            }
        }
        fits.forEachIndexed { i, graphFit ->
            Row {
                // Fits without a curve get a clear swatch and the missing text after their name.
                Box(Modifier.padding(4.dp).size(10.dp).background(if (curves[i] == null) Color.Transparent else graphColor(i)))
                SingleLineText(graphFit.handle.name + if (curves[i] == null) ": $missing" else "", style = textStyle)
            }
        }
    }
}

internal val distanceFormat = { x: Double -> x.asDistance() }

/**
 * Amount per activation over duration in ms, per second: 300 over 5000 ms gives 60; null if either
 * isn't positive, so that source drops out.
 */
private fun perSecond(duration: Double?, amount: Double) = duration?.takeIf { (it > 0) && (amount > 0) }?.let { amount * 1000 / it }

private fun Module.perSecond(amount: Double) = perSecond(activationDuration?.value, amount)

/**
 * Enabled modules at ACTIVE state or higher with an optimal range; EffectGraph's optimalRange!!
 * depends on this filter.
 */
private fun Fit.rangedModules() = modules.all.filter { it.enabled && (it.state >= Module.State.ACTIVE) && (it.optimalRange != null) }

/**
 * The [combine]d effects by distance of the fits' active ranged modules with a [magnitude], and of their active drones
 * with a [droneMagnitude] each, within their control range.
 */
@Composable
internal fun EffectGraph(
    fits: List<GraphFit>,
    modifier: Modifier,
    what: String,
    yFormat: (Double) -> String,
    magnitude: (Module) -> Double?,
    droneMagnitude: (DroneGroup) -> Double? = { null },
    combine: (List<Double>) -> Double = List<Double>::sum,
) = LineGraph(fits, distanceFormat, yFormat, "no active $what", modifier) { fit ->
    val effects = fit.rangedModules().mapNotNull { m ->
        magnitude(m)?.let { Triple(it, m.optimalRange!!.value, m.falloffRange?.value ?: 0.0) }
    } + fit.drones.all.filter { it.enabled && it.active }.flatMap { d ->
        droneMagnitude(d)?.let { m -> List(d.size) { Triple(m, fit.drones.controlRange.value, 0.0) } }.orEmpty()
    }
    // Each effect is (magnitude, optimal, falloff); each drone in a group counts separately, with
    // control range as optimal and no falloff, so fully inside it and not at all beyond. The x
    // axis ends at the largest optimal × 1.1 + 2.5 falloff, e.g. 23500 m for 10000 m and 5000 m.
    if (effects.isEmpty()) null
    else Curve(effects.maxOf { (_, optimal, falloff) -> optimal * 1.1 + 2.5 * falloff }) { d ->
        combine(effects.map { (value, optimal, falloff) -> value * rangeFactor(d, optimal, falloff) })
    }
}

/** The stacked reduction (for [sign] 1, increase) by the modules' and drones' [attribute]. */
@Composable
private fun PercentageGraphPane(fit: FitHandle, what: String, attribute: Attribute<*>, sign: Int = -1) =
    GraphPane(fit) { fits, modifier ->
        val magnitude = { item: EveItem<*> -> item.attributeValue(attribute).takeIf { it * sign > 0 } }
        // magnitude keeps only values of the given sign, reductions by default, for modules and
        // drones alike; scaled values stack with the penalty and show unsigned, e.g. two −60% webs
        // at full strength give about 80.9%.
        EffectGraph(fits, modifier, what, { asPercentage(it, 0) }, magnitude, magnitude) { abs(stackedPercentage(it)) }
    }

@Composable
internal fun RemoteRepairsGraphPane(fit: FitHandle) = GraphPane(fit) { fits, modifier ->
    val repaired = listOf(Attributes.shieldHpBoosted, Attributes.armorHpRepaired, Attributes.structureHpRepaired)
    // A module's or drone group's effect is its shield, armor and hull repair amounts summed, per
    // second.
    EffectGraph(
        fits, modifier, "remote repairer", { it.asHitpointsPerSecond() }, { m -> m.perSecond(repaired.sumOf(m::attributeValue)) },
        droneMagnitude = { d -> perSecond(d.activationDuration?.value, repaired.sumOf(d::attributeValue)) },
    )
}

@Composable
internal fun EnergyNeutralizationGraphPane(fit: FitHandle) = GraphPane(fit) { fits, modifier ->
    EffectGraph(fits, modifier, "neutralizer", { it.asCapacitorEnergyPerSecond() }, {
        it.perSecond(it.attributeValue(Attributes.energyNeutralizerAmount))
    })
}

@Composable
internal fun WebificationGraphPane(fit: FitHandle) = PercentageGraphPane(fit, "webifier", Attributes.speedFactor)

@Composable
internal fun TargetingRangeDampeningGraphPane(fit: FitHandle) = PercentageGraphPane(fit, "dampener", Attributes.maxTargetRangeBonus)

@Composable
internal fun ScanResolutionDampeningGraphPane(fit: FitHandle) = PercentageGraphPane(fit, "dampener", Attributes.scanResolutionBonus)

@Composable
internal fun TurretRangeDisruptionGraphPane(fit: FitHandle) = PercentageGraphPane(fit, "disruptor", Attributes.maxRangeBonus)

@Composable
internal fun MissileRangeDisruptionGraphPane(fit: FitHandle) = PercentageGraphPane(fit, "disruptor", Attributes.missileVelocityBonus)

/**
 * Sign 1: target painters raise signature radius, so only positive values count.
 */
@Composable
internal fun TargetPaintingGraphPane(fit: FitHandle) = PercentageGraphPane(fit, "target painter", Attributes.signatureRadiusBonus, 1)

@Composable
internal fun LockTimeGraphPane(fit: FitHandle) = GraphPane(fit) { fits, modifier ->
    LineGraph(fits, { it.asSignatureRadius() }, timeFormat, "no sensors", modifier) { f ->
        val scanResolution = f.targeting.scanResolution.value
        // x is the target's signature radius up to 1000, floored at 10 since asinh(0) = 0 would
        // divide by zero; scan resolution 500 and radius 100 give about 2.85 s.
        if (scanResolution > 0) Curve(1000.0) { lockTime(scanResolution, it.coerceAtLeast(10.0)) } else null
    }
}

/** The sum by distance of one chosen attribute of the fits' active ranged modules. */
@Composable
internal fun GenericEffectGraphPane() {
    // Plain remember, so switching kind or fit clears the choice.
    var attribute: Attribute<*>? by remember { mutableStateOf(null) }
    var expanded by remember { mutableStateOf(false) }
    GraphPane(fit = null) { fits, modifier ->
        Column(modifier) {
            Text("Attribute: ${attribute?.displayName ?: "choose"}", Modifier.clickable { expanded = true })
            DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
                // Offers each attribute that any listed fit's active ranged module types carry,
                // once each.
                for (a in fits.flatMap { it.fit.rangedModules() }.flatMap { it.type.attributeValues.keys }.distinct()) {
                    DropdownMenuItem(onClick = { attribute = a; expanded = false }) { Text(a.displayName) }
                }
            }
            // Modules whose type lacks the attribute give null and drop out; the rest are summed
            // by distance.
            attribute?.let { a ->
                EffectGraph(fits, Modifier.weight(1f), a.displayName, { "%.3g".format(it) }, { m ->
                    m.attributeValue(a).takeIf { m.type.hasAttribute(a) }
                })
            }
        }
    }
}

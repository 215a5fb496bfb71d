/*
 * Shows hover tooltips through one shared slot for each host. ProvideTooltips keeps a single
 * mutable Tooltip and exposes it through LocalTooltip. Each element with Modifier.tooltip tracks
 * its own bounds in the window, and after the pointer has rested on it for 500 ms it writes a
 * Tooltip carrying those bounds into the host's slot. The host then draws a box at those bounds
 * and anchors a popup to it. Exit, a press, or the element leaving composition clear the slot only
 * if it still holds that element's tooltip, so a newer tooltip from another element stays.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package ixlavik.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.window.Popup

import compose.utils.EasyTooltipPlacement

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * bounds is the element's live State, so the popup follows the element if it moves; the identity
 * of this State object also tells whose tooltip is showing.
 */
private class Tooltip(val bounds: State<Rect>, val placement: TooltipPlacement, val content: @Composable () -> Unit)

/**
 * Defaults to null, so with no ProvideTooltips above it a tooltip modifier becomes a plain
 * Modifier.
 */
private val LocalTooltip = staticCompositionLocalOf<MutableState<Tooltip?>?> { null }

private val DefaultPlacement = EasyTooltipPlacement.ElementBottomCenter(DpOffset(0.dp, 4.dp))

/**
 * Shows the tooltips of the elements in [content]; must be at a window's top left. A modifier
 * can't add a popup, so it is drawn here, over a box at the hovered element's bounds.
 */
@Composable
internal fun ProvideTooltips(content: @Composable () -> Unit) {
    // Holds at most one tooltip; writing a new one replaces the previous one.
    val tooltip = remember { mutableStateOf<Tooltip?>(null) }
    Box {
        // The content comes first in the Box, so the anchor box and its popup are drawn over it.
        CompositionLocalProvider(LocalTooltip provides tooltip, content = content)
        tooltip.value?.let {
            val bounds = it.bounds.value
            // The bounds are window pixels. Placing and sizing the box from them makes it cover
            // the element exactly, which holds only while this host sits at the window's top left.
            Box(Modifier.offset { bounds.topLeft.round() }.size(with(LocalDensity.current) { bounds.size.toDpSize() })) {
                // The placement positions the popup relative to the anchor box, which already
                // covers the element, so no extra offset is needed.
                Popup(popupPositionProvider = it.placement.positionProvider(Offset.Zero)) {
                    Surface(elevation = 4.dp, shape = IxlavikTheme.dialogShape) {
                        Box(Modifier.padding(IxlavikTheme.spacing.small)) { it.content() }
                    }
                }
            }
        }
    }
}

/**
 * Shows [content] while the pointer rests on the element; `null` means none. [placement] is an
 * [EasyTooltipPlacement], typed `Any` as its type would make callers opt in to experimental API.
 */
fun Modifier.tooltip(placement: Any = DefaultPlacement, content: (@Composable () -> Unit)?): Modifier =
    if (content == null) this else composed {
        // Without a host there is nowhere to show the popup, so the element gets no tooltip.
        val host = LocalTooltip.current ?: return@composed Modifier
        // The pointer handler below never restarts, so it reads content through this State to show
        // the latest lambda, not the one from the first composition.
        val latestContent = rememberUpdatedState(content)
        // One State per element; hide() compares it by identity with the shown tooltip's bounds.
        val bounds = remember { mutableStateOf(Rect.Zero) }
        fun hide() {
            // Clears the slot only if it still holds this element's tooltip, leaving one shown by
            // another element alone.
            if (host.value?.bounds === bounds) host.value = null
        }
        // When the element leaves composition, its tooltip is removed so that no popup stays for
        // an element that is gone.
        DisposableEffect(Unit) { onDispose(::hide) }
        Modifier
            .onGloballyPositioned { bounds.value = it.boundsInWindow() }
            .pointerInput(Unit) {
                coroutineScope {
                    // The pending delayed show, if any.
                    var showing: Job? = null
                    awaitPointerEventScope {
                        while (true) {
                            val type = awaitPointerEvent().type
                            if (type == PointerEventType.Enter) {
                                // A repeated Enter restarts the 500 ms wait instead of starting a
                                // second timer.
                                showing?.cancel()
                                showing = launch {
                                    delay(500)
                                    // Runs only if the pointer stays for the full 500 ms; an Exit
                                    // or Press before then cancels this job.
                                    host.value = Tooltip(bounds, placement as TooltipPlacement) { latestContent.value() }
                                }
                            } else if ((type == PointerEventType.Exit) || (type == PointerEventType.Press)) {
                                // Cancels a pending show and hides a shown tooltip, so a click
                                // also dismisses it.
                                showing?.cancel()
                                hide()
                            }
                        }
                    }
                }
            }
    }

/**
 * Same as the main overload with the arguments swapped; a null content still leaves the modifier
 * unchanged.
 */
fun Modifier.tooltip(tooltipContent: (@Composable () -> Unit)?, placement: Any = DefaultPlacement) =
    tooltip(placement, tooltipContent)

/**
 * The lambda is called each time the tooltip composes, so the text is current when it appears.
 */
fun Modifier.tooltip(text: () -> String, placement: Any = DefaultPlacement) = tooltip(placement) { Text(text()) }

fun Modifier.tooltip(text: String, placement: Any = DefaultPlacement) = tooltip(placement) { Text(text) }

/*
 * Small UI helpers: a highlight that flashes behind content when a value changes, offsets along a
 * single axis, and colour blends toward black or white.
 */
package ixlavik.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * Shows [content], briefly highlighted whenever [value] changes (not when first shown).
 */
@Composable
fun AttractAttentionOnValueChange(value: Any?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val highlight = remember { Animatable(0f) }
    // A one-element array is a mutable holder that survives recomposition without triggering it;
    // it records the value last shown.
    val shownValue = remember { arrayOf(value) }
    // On first composition the stored value equals value, so nothing flashes. Each later change
    // snaps the highlight to full and fades it out over one second.
    LaunchedEffect(value) {
        if (shownValue[0] != value) {
            shownValue[0] = value
            highlight.snapTo(1f)
            highlight.animateTo(0f, tween(durationMillis = 1000))
        }
    }
    // highlight.value is read in the draw phase, so the animation redraws the background without
    // recomposing content.
    Box(modifier.drawBehind { drawRect(Color(0x80FFC107), alpha = highlight.value) }) { content() }
}

fun DpOffsetX(x: Dp) = DpOffset(x, 0.dp)

fun DpOffsetY(y: Dp) = DpOffset(0.dp, y)

/**
 * The listing order of meta groups by id: Tech I, II, Storyline, Faction, Deadspace, Officer, Abyssal.
 */
val metaGroupOrder: Map<Int, Int> = listOf(1, 2, 3, 4, 6, 5, 15).withIndex().associate { it.value to it.index }

/**
 * Blends toward black at the colour's own alpha, so transparency is unchanged: fraction 0 returns
 * the colour and fraction 1 returns black with that alpha.
 */
fun darker(color: Color, fraction: Float) = lerp(color, Color.Black.copy(alpha = color.alpha), fraction)

fun lighter(color: Color, fraction: Float) = lerp(color, Color.White.copy(alpha = color.alpha), fraction)

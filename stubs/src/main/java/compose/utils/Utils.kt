// Stands in for the helper library's layout, tooltip, window and clipboard utilities (compose.utils).
@file:OptIn(ExperimentalComposeUiApi::class, ExperimentalFoundationApi::class)

package compose.utils

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.awtClipboard
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Clipboard as AwtClipboard

/** A [PaddingValues] whose sides can be read back and copied with changes. */
data class Padding(
    val start: Dp = 0.dp,
    val top: Dp = 0.dp,
    val end: Dp = 0.dp,
    val bottom: Dp = 0.dp,
) : PaddingValues by PaddingValues(start, top, end, bottom)

/**
 * Tooltip placements relative to the element's bounds, not the pointer; usable as Compose's
 * [TooltipPlacement] (e.g. by `TooltipArea`).
 */
sealed class EasyTooltipPlacement(private val side: Alignment, private val offset: DpOffset) : TooltipPlacement {
    // Beside the element on the given side, or on the opposite side where the window has no room, so that the
    // tooltip never covers the element (and the pointer resting on it)
    @Composable
    override fun positionProvider(cursorPosition: Offset): PopupPositionProvider {
        val gap = with(LocalDensity.current) { IntOffset(offset.x.roundToPx(), offset.y.roundToPx()) }
        return remember(side, gap) {
            object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ): IntOffset {
                    val (width, height) = popupContentSize
                    fun fit(position: Int, flipped: Int, size: Int, room: Int) = if (position + size > room || position < 0) flipped else position
                    val x = when (side) {
                        Alignment.CenterEnd -> fit(anchorBounds.right + gap.x, anchorBounds.left - width - gap.x, width, windowSize.width)
                        Alignment.CenterStart -> fit(anchorBounds.left - width - gap.x, anchorBounds.right + gap.x, width, windowSize.width)
                        else -> anchorBounds.center.x - width / 2 + gap.x
                    }
                    val y = when (side) {
                        Alignment.BottomCenter -> fit(anchorBounds.bottom + gap.y, anchorBounds.top - height - gap.y, height, windowSize.height)
                        else -> anchorBounds.center.y - height / 2 + gap.y
                    }
                    return IntOffset(x.coerceIn(0, maxOf(0, windowSize.width - width)), y.coerceIn(0, maxOf(0, windowSize.height - height)))
                }
            }
        }
    }

    class ElementBottomCenter(offset: DpOffset) : EasyTooltipPlacement(Alignment.BottomCenter, offset)

    class ElementCenterEnd(offset: DpOffset) : EasyTooltipPlacement(Alignment.CenterEnd, offset)

    object ElementCenterStart : EasyTooltipPlacement(Alignment.CenterStart, DpOffset.Zero)
}

/** Gives each child an equal share of the width and centres it in its share. */
val Arrangement.equalRoomCentered: Arrangement.Horizontal
    get() = EqualRoomCentered

private object EqualRoomCentered : Arrangement.Horizontal {
    override fun Density.arrange(totalSize: Int, sizes: IntArray, layoutDirection: LayoutDirection, outPositions: IntArray) {
        val room = totalSize / sizes.size.coerceAtLeast(1)
        sizes.forEachIndexed { i, size -> outPositions[i] = room * i + (room - size) / 2 }
    }
}

@Composable
fun HSpacer(width: Dp) = Spacer(Modifier.width(width))

@Composable
fun VSpacer(height: Dp) = Spacer(Modifier.height(height))

/** The AWT window hosting the composition, as Compose's windows provide it. */
val LocalWindow = LocalAwtWindow

// A headless AWT has no system clipboard; an in-process one keeps copy and paste working there.
private val inProcessClipboard by lazy { AwtClipboard("ixlavik") }

private val Clipboard.awt get() = awtClipboard ?: inProcessClipboard

/** Puts [text] on the clipboard without suspending. */
infix fun Clipboard.setText(text: String) = awt.setContents(StringSelection(text), null)

/** The clipboard's text, or null when it holds none. */
fun Clipboard.getText(): String? = runCatching { awt.getData(DataFlavor.stringFlavor) as String }.getOrNull()

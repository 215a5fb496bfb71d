package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import ixlavik.utils.ColoredTextBox
import ixlavik.utils.rememberColoredTextBoxBackgroundBrush

/**
 * The colours of a [PercentageView]: its bar, the rest of the box, and its text.
 */
class PercentageViewColors(
    val bar: Color,
    val background: Color = bar.copy(alpha = 0.2f),
    val text: Color = Color.Black,
    val textShadow: Color = Color.White,
)

/**
 * A bar filled to [value] (0 to 1), with the percentage on it.
 */
@Composable
fun PercentageView(value: Float, decimals: Int, colors: PercentageViewColors, modifier: Modifier = Modifier) {
    val brush = rememberColoredTextBoxBackgroundBrush(colors.bar)
    ColoredTextBox(
        text = "%.${decimals}f%%".format(value * 100),
        drawBackground = {
            drawRect(colors.background)
            drawRect(brush, size = size.copy(width = size.width * value.coerceIn(0f, 1f)))
        },
        textColor = colors.text,
        textShadowColor = colors.textShadow,
        modifier = modifier,
    )
}

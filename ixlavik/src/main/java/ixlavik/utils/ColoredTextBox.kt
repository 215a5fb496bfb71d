/*
 * Draws a short single-line label centered in a small box with a hairline border and 2dp rounded
 * corners, over a background the caller supplies. One overload takes a drawing lambda. The other
 * builds a remembered gradient brush from a single color and passes a remembered lambda that fills
 * a rect with it to the first overload. The text gets a soft shadow by being wrapped in an
 * annotated string styled across its whole length.
 */
package ixlavik.utils

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ixlavik.ui.IxlavikTheme

@Composable
fun ColoredTextBox(
    text: String,
    drawBackground: DrawScope.() -> Unit,
    textColor: Color,
    textShadowColor: Color,
    textModifier: Modifier = Modifier,
    modifier: Modifier = Modifier
) {

    // Order matters here: the border is applied before clipping, and clip comes before drawBehind,
    // so the background fill is cut to the rounded corners instead of painting square ones.
    Box(
        modifier = modifier
            .border(
                width = Dp.Hairline,
                color = LocalContentColor.current.copy(alpha = 0.25f),
                shape = RoundedCornerShape(2.dp)
            )
            .clip(RoundedCornerShape(2.dp))
            .drawBehind(drawBackground),
        contentAlignment = Alignment.Center
    ) {
        // The text stays on one line with visible overflow, so longer text is not ellipsized, but
        // the Box clip still cuts it at the box edges.
        Text(
            text = withShadow(text, textShadowColor),
            modifier = textModifier,
            color = textColor,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Visible,
            maxLines = 1,
            onTextLayout = ColoredTextBoxLayoutCallback,
            style = IxlavikTheme.textStyles.percentageView
        )
    }
}

@Composable
fun ColoredTextBox(
    text: String,
    background: Color,
    textColor: Color,
    textShadowColor: Color,
    textModifier: Modifier = Modifier,
    modifier: Modifier = Modifier
) {

    val brush = rememberColoredTextBoxBackgroundBrush(background)

    // Keyed on the brush, so drawBehind gets the same lambda until the color changes instead of a
    // new one on every recomposition.
    val drawBackground = remember(brush) {
        fun DrawScope.() { drawRect(brush) }
    }

    ColoredTextBox(

        text = text,
        drawBackground = drawBackground,
        textColor = textColor,
        textShadowColor = textShadowColor,
        textModifier = textModifier,
        modifier = modifier
    )
}

@Composable
fun rememberColoredTextBoxBackgroundBrush(color: Color): Brush {

    return remember(color) {

        // With no start or end offsets given, the gradient runs diagonally from the top-left to
        // the bottom-right of the drawn area.
        Brush.linearGradient(
            colors = listOf(
                darker(color, 0.075f),
                lighter(color, 0.075f)
            )
        )
    }
}

/**
 * The span style covers the whole string, so every character gets the shadow, drawn with a blur
 * radius of 1.5.
 */
private fun withShadow(text: String, shadowColor: Color) =
    AnnotatedString(
        text = text, spanStyle = SpanStyle(shadow = Shadow(
            color = shadowColor, blurRadius = 1.5f
        ))
    )

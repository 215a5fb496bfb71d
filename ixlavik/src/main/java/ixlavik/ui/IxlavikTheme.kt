/*
 * Holds the program's fixed spacing, text styles, colours and sizes in nested objects reached
 * through IxlavikTheme, and wraps each window's content in a Material theme. The values are plain
 * properties rather than composition locals, so they can be read anywhere. ApplicationTheme also
 * places ProvideTooltips around the content, and the tooltip modifier does nothing without such a
 * host above it.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import eve.data.DamageType

import ixlavik.ui.widgets.PercentageViewColors

/**
 * The program's look; plain constants, so they can be read outside composition.
 */
object IxlavikTheme {
    /**
     * Each of these points at the nested object itself, so IxlavikTheme.spacing.small and
     * IxlavikTheme.Spacing.small are the same value.
     */
    val spacing = Spacing
    val textStyles = TextStyles
    val colors = Colors
    val sizes = Sizes
    val iconStyle = Icons.Outlined
    val dialogShape = RoundedCornerShape(8.dp)

    object Spacing {
        val xxxsmall = 2.dp
        val xxsmall = 4.dp
        val xsmall = 6.dp
        val small = 8.dp
        val medium = 12.dp
        val largeish = 14.dp
        val large = 16.dp
        val larger = 20.dp
        val xlarge = 24.dp
        val xxlarge = 32.dp
        val horizontalEdgeMargin = 16.dp
        // Gives 16 dp on every side: horizontalEdgeMargin horizontally and large vertically.
        val edgeMargins = PaddingValues(horizontal = horizontalEdgeMargin, vertical = large)
    }

    object TextStyles {
        val caption = TextStyle(fontSize = 12.sp)
        val mediumHeading = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        val footnote = TextStyle(fontSize = 11.sp, color = Color.Gray)
        val percentageView = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
        val fitEditorSectionTitleExtraInfo = SpanStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, color = Color.Gray)
        /**
         * A function, not a property, so each call builds a new TextStyle.
         */
        fun detailedText() = TextStyle(fontSize = 13.sp, lineHeight = 19.sp)
    }

    object Colors {
        val innerDialogScrim = Color.Black.copy(alpha = 0.32f)

        /**
         * Returns the Base object; SlotRow reads warningContent through it for the tint of an
         * illegally fitted row.
         */
        fun base() = Base
        fun cpuIndicatorColors() = PercentageViewColors(Color(0xFF2E8B86))
        fun powerIndicatorColors() = PercentageViewColors(Color(0xFFB5573A))

        // EM blue, thermal red, kinetic grey, explosive orange
        fun resistanceIndicatorColors(damageType: DamageType) =
            PercentageViewColors(Color(listOf(0xFF2F6FD0, 0xFFD03030, 0xFF8A8A8A, 0xFFE8891A)[damageType.ordinal]))

        // The normal content colour when valid
        fun invalidContent(valid: Boolean) = if (valid) Color.Unspecified else Color(0xFFD32F2F)

        object Base {
            val warningContent = Color(0xFFE65100)
        }
    }

    object Sizes {
        val eveTypeIconSmall = 20.dp
        val fitEditorSuggestedItemsPriceWidth = 110.dp
        val fitStatsCaptionColumnWidth = 60.dp
        val fitStatsPercentageViewWidth = 56.dp
        val maxSnackbarWidth = 600.dp
    }
}

/**
 * The Material theme of every window, with the host of [tooltip]s.
 */
@Composable
fun ApplicationTheme(content: @Composable () -> Unit) {
    // Only body1 is set, to 14 sp; the other Typography styles keep the Material defaults.
    // ProvideTooltips sits inside MaterialTheme, so the tooltip surfaces pick up this theme.
    MaterialTheme(typography = Typography(body1 = TextStyle(fontSize = 14.sp))) {
        ProvideTooltips(content)
    }
}

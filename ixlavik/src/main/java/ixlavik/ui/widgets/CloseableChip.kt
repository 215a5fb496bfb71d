/*
 * Draws a pill-shaped chip: caption text followed by a close icon. Only the icon's box is
 * clickable, and it calls onClose. The background is the current content colour at 10% opacity, so
 * the chip's tint follows its surroundings, and the 50 percent corner radius gives round ends at
 * any width.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ixlavik.ui.IxlavikTheme

/**
 * A small label with a close button, e.g. of a tag.
 */
@Composable
fun CloseableChip(text: String, onClose: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(LocalContentColor.current.copy(alpha = 0.1f), RoundedCornerShape(50))
            .padding(horizontal = IxlavikTheme.spacing.small, vertical = IxlavikTheme.spacing.xxxsmall),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, style = IxlavikTheme.textStyles.caption)
        // Only this box reacts to clicks. A click on the label does nothing, so closing needs a
        // deliberate click on the icon.
        Box(Modifier.clickable(onClick = onClose)) {
            ComposableSingletonsCloseableChipKt.closeIcon()
        }
    }
}

package ixlavik.ui.widgets

import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import compose.utils.HSpacer

import ixlavik.ui.IxlavikTheme

/**
 * A checkmark, or the room of one when not [checked].
 */
@Composable
fun Checkmark(checked: Boolean) {
    Icon(
        IxlavikTheme.iconStyle.Check,
        contentDescription = null,
        modifier = Modifier.alpha(if (checked) 1f else 0f),
    )
}

/**
 * A dropdown menu item with a checkmark before its text.
 */
@Composable
fun CheckedMenuItem(text: String, checked: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(onClick = onClick) {
        ComposableSingletonsCheckedKt.checkmark(this, checked)
        HSpacer(IxlavikTheme.spacing.small)
        Text(text)
    }
}

package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import compose.utils.HSpacer

import ixlavik.ui.IxlavikTheme

/**
 * A dropdown menu item; one without an icon keeps its room, so the texts line up.
 */
@Composable
fun MenuItem(text: String, onClick: () -> Unit, icon: (@Composable () -> Unit)? = null) {
    DropdownMenuItem(onClick = onClick) {
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            (icon ?: ComposableSingletonsMenusKt.noIcon)()
        }
        HSpacer(IxlavikTheme.spacing.small)
        Text(text)
    }
}

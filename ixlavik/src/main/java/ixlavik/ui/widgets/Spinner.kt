/*
 * Shows an integer with up and down arrows stacked beside it. Each arrow reports the value one
 * step up or down, clamped to range, through onValueChange; the spinner holds no state of its own.
 * SpinnerArrow draws an arrow icon at 16 dp.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * An integer in [range], with arrows stepping it.
 */
@Composable
fun Spinner(value: Int, onValueChange: (Int) -> Unit, range: IntRange, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(value.toString())
        Column {
            // At the end of the range the clamp reports the same value again: for value 10 in
            // 0..10 the up arrow reports 10, so the callback still runs.
            Box(Modifier.clickable { onValueChange((value + 1).coerceIn(range)) }) {
                ComposableSingletonsSpinnerKt.upArrow()
            }
            Box(Modifier.clickable { onValueChange((value - 1).coerceIn(range)) }) {
                ComposableSingletonsSpinnerKt.downArrow()
            }
        }
    }
}

@Composable
fun SpinnerArrow(icon: ImageVector) = Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))

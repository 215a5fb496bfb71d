/*
 * Holds one shared composable lambda that draws the close icon.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ixlavik.ui.Icons

internal object ComposableSingletonsCloseableChipKt {
    /**
     * Modifier.size sets both width and height to 16 dp.
     */
    @JvmField
    val closeIcon: @Composable () -> Unit = {
        Icons.Close(Modifier.size(16.dp))
    }
}

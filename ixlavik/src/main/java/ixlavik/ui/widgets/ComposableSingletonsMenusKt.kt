/*
 * Holds one shared composable lambda that draws nothing when called.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMenusKt {
    @JvmField
    val noIcon: @Composable () -> Unit = {}
}

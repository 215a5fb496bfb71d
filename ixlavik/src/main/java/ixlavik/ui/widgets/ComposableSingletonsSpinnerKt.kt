/*
 * Holds two shared lambdas that draw the spinner's up and down arrows through SpinnerArrow.
 */
package ixlavik.ui.widgets

import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.runtime.Composable
import ixlavik.ui.IxlavikTheme

internal object ComposableSingletonsSpinnerKt {
    /**
     * The icon comes from IxlavikTheme.iconStyle, which is read each time the lambda runs, so both
     * arrows match the current theme.
     */
    @JvmField
    val upArrow: @Composable () -> Unit = {
        SpinnerArrow(
            IxlavikTheme.iconStyle.KeyboardArrowUp,
        )
    }
    @JvmField
    val downArrow: @Composable () -> Unit = {
        SpinnerArrow(
            IxlavikTheme.iconStyle.KeyboardArrowDown,
        )
    }
}

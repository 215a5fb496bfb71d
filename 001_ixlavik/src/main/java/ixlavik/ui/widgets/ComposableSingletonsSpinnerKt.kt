package ixlavik.ui.widgets

import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.runtime.Composable
import ixlavik.ui.IxlavikTheme

internal object ComposableSingletonsSpinnerKt {
    /**
     * Up arrow for the spinner, taken from the theme's icon style.
     */
    @JvmField
    val lambda: @Composable () -> Unit = {
        SpinnerArrow(
            IxlavikTheme.iconStyle.KeyboardArrowUp,
        )
    }
    /**
     * Matching down arrow, from the same theme icon style.
     */
    @JvmField
    val lambdaDown: @Composable () -> Unit = {
        SpinnerArrow(
            IxlavikTheme.iconStyle.KeyboardArrowDown,
        )
    }
}

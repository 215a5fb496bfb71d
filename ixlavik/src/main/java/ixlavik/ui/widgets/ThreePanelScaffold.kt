/*
 * Lays out fixed left and right panels of 320 and 420 dp around a middle panel that takes the
 * remaining width, with 1 dp dividers between them. The snackbar host is composed after the row in
 * the same Box, so snackbars are drawn over the panels at the bottom centre.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Three panels side by side (the middle one takes the room left), under the snackbars.
 */
@Composable
fun ThreePanelScaffold(
    left: @Composable () -> Unit,
    middle: @Composable () -> Unit,
    right: @Composable () -> Unit,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        Row(Modifier.fillMaxSize()) {
            // Wide enough for a market row's name, values and copy icon
            Box(Modifier.width(320.dp)) { left() }
            Divider(Modifier.fillMaxHeight().width(1.dp))
            // The side panels and dividers take 742 dp, so the middle panel gets the width minus
            // that, and no width at all in a narrower window.
            Box(Modifier.weight(1f)) { middle() }
            Divider(Modifier.fillMaxHeight().width(1.dp))
            Box(Modifier.width(420.dp)) { right() }
        }
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
            snackbar = ComposableSingletonsThreePanelScaffoldKt.snackbar,
        )
    }
}

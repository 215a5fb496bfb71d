/*
 * Builds modal dialogs on Compose Material: InnerDialog lays out a surface with an optional title,
 * caller content and a right-aligned button row, and the Confirmation, Error, Info and
 * ActionInProgress wrappers fill it with selectable or plain text. ProvideStandardDialogs keeps
 * three nullable state slots. It exposes a StandardDialogs object through LocalStandardDialogs so
 * descendants can open a dialog by setting a slot, and clearing the slot on dismiss removes that
 * dialog from composition.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import compose.utils.Padding
import compose.widgets.FlatButtonWithText

import ixlavik.ui.IxlavikTheme

/**
 * Shared outer spacing for dialogs: horizontal edges match the theme margin, with a larger top gap
 * than bottom gap.
 */
val InnerDialogPadding = Padding(
    start = IxlavikTheme.spacing.horizontalEdgeMargin,
    top = IxlavikTheme.spacing.xlarge,
    end = IxlavikTheme.spacing.horizontalEdgeMargin,
    bottom = IxlavikTheme.spacing.small,
)

/**
 * Vertical padding is zeroed because the enclosing Column already applies InnerDialogPadding's top
 * and bottom, so only the horizontal insets remain.
 */
private val TitlePadding = InnerDialogPadding.copy(top = 0.dp, bottom = 0.dp)
private val ButtonPanelPadding = InnerDialogPadding.copy(top = 0.dp, bottom = 0.dp)

/**
 * Reading this without an enclosing ProvideStandardDialogs throws, so callers fail loudly instead
 * of getting a silent no-op.
 */
val LocalStandardDialogs = compositionLocalOf<StandardDialogs> {
    throw IllegalStateException("No StandardDialogs provided")
}

/**
 * Button order is dismiss, then any extra buttons, then confirm, all packed to the end edge.
 * Passing confirmText requires onConfirm, otherwise composition throws. The confirm button runs
 * onConfirm and then onDismiss, so confirming always closes the dialog too. Back or Escape dismiss
 * requests go straight to onDismiss.
 */
@Composable
fun InnerDialog(
    title: String? = null,
    confirmText: String? = null,
    dismissText: String? = "Cancel",
    onConfirm: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = Padding(start = InnerDialogPadding.start, end = InnerDialogPadding.end),
    initiallyFocusedButton: DialogInitiallyFocusedButton = DialogInitiallyFocusedButton.None,
    extraButtons: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Clicks outside do not close the dialog; only the window's dismiss request or the buttons
    // call onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            scrimColor = IxlavikTheme.colors.innerDialogScrim,
        ),
    ) {
        // Intrinsic max width sizes the surface to its widest child, and the caller's modifier is
        // chained after it so it can override or constrain that width.
        Surface(
            modifier = Modifier
                .width(IntrinsicSize.Max)
                .then(modifier),
            shape = IxlavikTheme.dialogShape,
            elevation = 6.dp,
        ) {
            // The top and bottom padding live here rather than on each child, and the theme's
            // larger spacing separates title, content and buttons.
            Column(
                modifier = Modifier.padding(top = InnerDialogPadding.top, bottom = InnerDialogPadding.bottom),
                verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger),
                horizontalAlignment = Alignment.Start,
            ) {
                // Title
                if (title != null) {
                    // The title is kept to one line and ellipsized, so a long title cannot grow
                    // the dialog vertically.
                    Text(
                        text = title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(TitlePadding),
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Default contentPadding carries only horizontal insets; pass a different value
                // for content that should run edge to edge.
                Box(
                    modifier = Modifier.padding(contentPadding),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content()
                }

                // Button panel
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(ButtonPanelPadding),
                    horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Read once for the row so that either button's focus effect can switch to
                    // keyboard mode, which makes the focus indicator visible.
                    val inputModeManager = LocalInputModeManager.current

                    if (dismissText != null) {
                        // Remembered so the same requester survives recomposition and stays
                        // attached to the dismiss button.
                        val focusRequester = remember { FocusRequester() }

                        FlatButtonWithText(
                            text = dismissText,
                            onClick = onDismiss,
                            modifier = Modifier.focusRequester(focusRequester)
                        )

                        // LaunchedEffect(Unit) runs once when this branch enters composition, not
                        // on every recomposition.
                        if (initiallyFocusedButton == DialogInitiallyFocusedButton.Dismiss) {
                            // Focus the button once, when the dialog is first shown
                            LaunchedEffect(Unit) {
                                inputModeManager.requestInputMode(InputMode.Keyboard)
                                focusRequester.requestFocus()
                            }
                        }
                    }

                    // Extras receive the Row scope and sit between the dismiss and confirm
                    // buttons.
                    extraButtons?.invoke(this)

                    if (confirmText != null) {
                        // A confirm button with no action is rejected here instead of rendering a
                        // button that does nothing.
                        if (onConfirm == null) {
                            throw IllegalArgumentException("onConfirm callback cannot be null with non-null confirmText")
                        }

                        val focusRequester = remember { FocusRequester() }

                        // Keyed on both callbacks so the combined lambda is rebuilt when either
                        // changes; otherwise it would keep calling stale captures.
                        val confirm = remember(onConfirm, onDismiss) {
                            {
                                onConfirm()
                                onDismiss()
                            }
                        }

                        FlatButtonWithText(
                            text = confirmText,
                            onClick = confirm,
                            modifier = Modifier.focusRequester(focusRequester),
                            enabled = confirmEnabled
                        )

                        if (initiallyFocusedButton == DialogInitiallyFocusedButton.Confirm) {
                            // Focus the button once, when the dialog is first shown
                            LaunchedEffect(Unit) {
                                inputModeManager.requestInputMode(InputMode.Keyboard)
                                focusRequester.requestFocus()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Focuses the confirm button on open, so pressing Enter confirms straight away.
 */
@Composable
fun ConfirmationDialog(
    title: String? = null,
    text: String,
    confirmText: String,
    dismissText: String? = "Cancel",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    InnerDialog(
        title = title,
        confirmText = confirmText,
        dismissText = dismissText,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        // Wrapped in SelectionContainer so the message can be selected and copied.
        SelectionContainer {
            Text(
                modifier = Modifier.widthIn(min = 200.dp, max = 400.dp),
                text = text,
            )
        }
    }
}

/**
 * The single Close button both confirms and dismisses through onDismiss; dismissText is null, so
 * no Cancel button is shown.
 */
@Composable
fun ErrorDialog(
    title: String? = null,
    text: String,
    onDismiss: () -> Unit,
    focusConfirmButton: Boolean = true,
) {
    // With focusConfirmButton false, nothing is focused automatically and the input mode is left
    // as it is.
    InnerDialog(
        title = title,
        confirmText = "Close",
        dismissText = null,
        onConfirm = onDismiss,
        onDismiss = onDismiss,
        initiallyFocusedButton = if (focusConfirmButton) {
            DialogInitiallyFocusedButton.Confirm
        } else {
            DialogInitiallyFocusedButton.None
        },
    ) {
        SelectionContainer {
            Text(
                modifier = Modifier.widthIn(min = 200.dp, max = 400.dp),
                text = text,
            )
        }
    }
}

/**
 * Same single-Close layout as ErrorDialog, but it also forwards a modifier and optional extra
 * buttons that appear before Close.
 */
@Composable
fun InfoDialog(
    title: String? = null,
    text: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    focusConfirmButton: Boolean = true,
    extraButtons: (@Composable RowScope.() -> Unit)? = null
) {
    InnerDialog(
        title = title,
        confirmText = "Close",
        dismissText = null,
        onConfirm = onDismiss,
        onDismiss = onDismiss,
        modifier = modifier,
        initiallyFocusedButton = if (focusConfirmButton) {
            DialogInitiallyFocusedButton.Confirm
        } else {
            DialogInitiallyFocusedButton.None
        },
        extraButtons = extraButtons
    ) {
        SelectionContainer {
            Text(
                modifier = Modifier.widthIn(min = 200.dp, max = 400.dp),
                text = text,
            )
        }
    }
}

/**
 * The only button stops the action, and a dismiss request also calls onStopAction. If
 * stopActionText is null, no button is drawn, and back or Escape still stops the action.
 */
@Composable
fun ActionInProgressDialog(
    title: String? = null,
    text: String,
    stopActionText: String? = "Cancel",
    onStopAction: () -> Unit,
) {
    // confirmText may be null here; InnerDialog only demands onConfirm when confirmText is
    // non-null, so this never throws.
    InnerDialog(
        title = title,
        confirmText = stopActionText,
        dismissText = null,
        onConfirm = onStopAction,
        onDismiss = onStopAction,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        // Plain Text rather than a SelectionContainer, so the progress message cannot be selected.
        Text(
            modifier = Modifier.widthIn(min = 200.dp, max = 400.dp),
            text = text,
        )
    }
}

/**
 * Content is composed first and the dialogs after it. Each kind has its own slot, so an error, an
 * info and a confirm dialog can be open at once. A second call of the same kind replaces the first
 * one's message without stacking.
 */
@Composable
fun ProvideStandardDialogs(content: @Composable () -> Unit) {
    // Local classes keep these snapshot holders private to this composable; each show call creates
    // a new one instead of mutating fields.
    class DialogState(val title: String?, val message: String, val focusConfirmButton: Boolean)

    class ConfirmDialogState(
        val title: String?,
        val message: String,
        val confirmText: String,
        val onConfirm: () -> Unit,
    )

    // Each slot is null while its dialog is hidden and non-null while it is shown.
    var errorDialogState by remember { mutableStateOf<DialogState?>(null) }
    var infoDialogState by remember { mutableStateOf<DialogState?>(null) }
    var confirmDialogState by remember { mutableStateOf<ConfirmDialogState?>(null) }

    // Remembered once so LocalStandardDialogs always provides the same instance, and its methods
    // write into the state slots above.
    val standardDialogs = remember {
        object : StandardDialogs {
            override fun showErrorDialog(
                message: String,
                title: String?,
                focusConfirmButton: Boolean,
            ) {
                errorDialogState = DialogState(title, message, focusConfirmButton)
            }

            override fun showInfoDialog(
                message: String,
                title: String?,
                focusConfirmButton: Boolean,
            ) {
                infoDialogState = DialogState(title, message, focusConfirmButton)
            }

            override fun showConfirmDialog(
                text: String,
                confirmText: String,
                title: String?,
                onConfirm: () -> Unit,
            ) {
                confirmDialogState = ConfirmDialogState(title, text, confirmText, onConfirm)
            }
        }
    }

    // Content must read LocalStandardDialogs inside this scope; siblings outside it would hit the
    // throwing default.
    CompositionLocalProvider(LocalStandardDialogs provides standardDialogs) {
        content()
    }

    // Dismissing, including through Close, sets the slot back to null, which removes the dialog on
    // the next recomposition.
    errorDialogState?.let {
        ErrorDialog(
            title = it.title,
            text = it.message,
            onDismiss = remember { { errorDialogState = null } },
            focusConfirmButton = it.focusConfirmButton,
        )
    }

    infoDialogState?.let {
        InfoDialog(
            title = it.title,
            text = it.message,
            onDismiss = remember { { infoDialogState = null } },
            focusConfirmButton = it.focusConfirmButton,
        )
    }

    // Confirming runs the stored onConfirm and then the remembered dismiss, which clears this slot
    // so the dialog closes.
    confirmDialogState?.let {
        ConfirmationDialog(
            title = it.title,
            text = it.message,
            confirmText = it.confirmText,
            onConfirm = it.onConfirm,
            onDismiss = remember { { confirmDialogState = null } },
        )
    }
}

/*
 * Declares the error, info and confirm dialogs that UI code can request, plus a choice of which
 * dialog button takes focus first.
 */
package ixlavik.ui.widgets

/**
 * Get it from [LocalStandardDialogs], under [ProvideStandardDialogs].
 */
interface StandardDialogs {
    fun showErrorDialog(message: String, title: String? = null, focusConfirmButton: Boolean = true)

    fun showInfoDialog(message: String, title: String? = null, focusConfirmButton: Boolean = true)

    fun showConfirmDialog(text: String, confirmText: String, title: String? = null, onConfirm: () -> Unit)
}

enum class DialogInitiallyFocusedButton {
    None,
    Dismiss,
    Confirm,
}

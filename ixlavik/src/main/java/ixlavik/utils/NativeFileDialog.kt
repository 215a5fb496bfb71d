/*
 * Shows the platform's native open or save file dialog from Compose and reports the chosen file
 * through a callback. The read and write helpers only fill in the title, starting name or
 * directory and LOAD or SAVE mode, then hand off to NativeFilePickerDialog. That function builds
 * an AWT FileDialog inside AwtWindow and fires the callback from its overridden setVisible.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.AwtWindow
import compose.utils.LocalWindow
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.io.FilenameFilter

@Composable
fun NativeReadFilePickerDialog(
    title: String,
    directory: File? = null,
    filenameFilter: FilenameFilter? = null,
    onCompletedSelecting: (File?) -> Unit,
) = NativeFilePickerDialog(
    title = title,
    file = null,
    directory = directory?.absolutePath,
    mode = FileDialog.LOAD,
    filenameFilter = filenameFilter,
    onCompletedSelecting = onCompletedSelecting,
)

@Composable
fun NativeWriteFilePickerDialog(
    title: String,
    suggestedFilename: String? = null,
    filenameFilter: FilenameFilter? = null,
    onCompletedSelecting: (File?) -> Unit,
) = NativeFilePickerDialog(
    title = title,
    file = suggestedFilename,
    directory = null,
    mode = FileDialog.SAVE,
    filenameFilter = filenameFilter,
    onCompletedSelecting = onCompletedSelecting,
)

/**
 * The suggested file is split into its name and its parent's absolute path, so "/tmp/a.txt" opens
 * in "/tmp" with "a.txt" filled in. A file with no parent gives a null directory.
 */
@Composable
fun NativeWriteFilePickerDialog(
    title: String,
    suggestedFile: File?,
    filenameFilter: FilenameFilter? = null,
    onCompletedSelecting: (File?) -> Unit,
) = NativeFilePickerDialog(
    title = title,
    file = suggestedFile?.name,
    directory = suggestedFile?.parentFile?.absolutePath,
    mode = FileDialog.SAVE,
    filenameFilter = filenameFilter,
    onCompletedSelecting = onCompletedSelecting,
)

@Composable
fun NativeFilePickerDialog(
    title: String,
    file: String?,
    directory: String?,
    mode: Int,
    filenameFilter: FilenameFilter? = null,
    onCompletedSelecting: (File?) -> Unit,
) {
    // The current window must be a Frame, or this cast throws.
    val parent = LocalWindow.current as Frame
    AwtWindow(
        create = {
            object : FileDialog(parent, title, mode) {
                // The dialog is modal, so once setVisible(true) returns the selection has been made
                override fun setVisible(value: Boolean) {
                    super.setVisible(value)
                    // Only showing the dialog reports a result, so hiding it does not call the
                    // callback a second time.
                    if (value) {
                        // Cancelling leaves file null, and the callback gets null
                        onCompletedSelecting(this.file?.let { File(this.directory, it) })
                    }
                }
            }.apply {
                setDirectory(directory)
                setFile(file)
                setFilenameFilter(filenameFilter)
                // With multiple selection off, the single `file` read above is the whole result.
                setMultipleMode(false)
                pack()
                setLocationRelativeTo(parent)
            }
        },
        dispose = Window::dispose,
    )
}

/**
 * Extensions are given without the dot: with "kt", "Main.kt" matches, and with ignoreCase
 * "MAIN.KT" also matches. With no extensions, nothing matches.
 */
fun extensionFilenameFilter(ignoreCase: Boolean, vararg extensions: String) = FilenameFilter { dir, name ->
    name != null && (extensions.any { name.endsWith(".$it", ignoreCase = ignoreCase) })
}

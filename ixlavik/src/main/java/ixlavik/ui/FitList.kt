/*
 * Builds the fit list pane: a search field, New Fit and Import buttons, and a lazy list of the
 * matching stored fits, each with a context menu. One remembered slot holds whichever dialog is
 * showing. Buttons and menu items fill the slot with a composable lambda, and closeDialog empties
 * it. An import reads the file on the IO dispatcher and adds the fits one by one on the main
 * dispatcher, with a progress dialog that can stop it. Every change to a fit goes through
 * IxlavikContext.fits, and selection goes back to the caller through onSelect.
 */
package ixlavik.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import compose.input.KeyShortcut
import compose.input.onKeyShortcut

import eve.data.ShipType

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitsFromText
import ixlavik.storage.StoredFit
import ixlavik.ui.IxlavikTheme.spacing
import ixlavik.ui.fiteditor.toText
import ixlavik.ui.widgets.ActionInProgressDialog
import ixlavik.ui.widgets.CloseableChip
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.selectedBackground
import ixlavik.ui.widgets.suggestionKeys
import ixlavik.utils.NativeReadFilePickerDialog
import ixlavik.utils.NativeWriteFilePickerDialog
import ixlavik.utils.extensionFilenameFilter

/**
 * This case-insensitive .txt filter is shared by the import and export pickers.
 */
private val fitFilesFilter = extensionFilenameFilter(ignoreCase = true, "txt")

/**
 * The stored fits matching the search text, with the actions on them (in each fit's context menu) and the creation
 * and import of fits.
 */
@Composable
fun FitList(selectedFit: FitHandle?, onSelect: (FitHandle?) -> Unit, modifier: Modifier = Modifier) {
    val fits = IxlavikContext.fits
    val dialogs = LocalStandardDialogs.current
    val scope = rememberCoroutineScope()
    var searchText by remember { mutableStateOf("") }
    // The list is recomputed when searchText or fits.handlesKey changes, so a change to the stored
    // fits that alters handlesKey refreshes it. It is empty until the first result arrives.
    val handles by produceState(emptyList<FitHandle>(), searchText, fits.handlesKey) {
        value = IxlavikContext.fitsAutoSuggest(searchText)
    }
    // A new function each time, so that each dialog is composed anew with its own state
    var dialog by remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
    // Dialogs receive this as their dismiss action; clearing the slot removes the dialog at the
    // next composition.
    val closeDialog = { dialog = null }

    fun import(file: File) {
        // The job is declared before launch so the Stop lambda can refer to it. The lambda reads
        // it only on click, after launch has assigned it.
        var job: Job? = null
        // On the Swing dispatcher, whose yield lets the window and Cancel have their turn
        job = scope.launch(Dispatchers.Main) {
            // This replaces any dialog that is showing with the progress dialog.
            dialog = { ActionInProgressDialog(text = "Importing fits from ${file.name}", onStopAction = { job?.cancel() }) }
            try {
                val unknownLines = mutableListOf<String>()
                // Only the file read and the parse leave the main dispatcher. Lines that
                // fitsFromText reports through the callback are gathered in unknownLines, and the
                // import goes on.
                val storedFits = withContext(Dispatchers.IO) {
                    IxlavikContext.eveData.fitsFromText(file.readText(), unknownLines::add)
                }
                // Cancelling makes yield throw, so Stop takes effect between fits. Fits added
                // before that stay, and the later ones are not added.
                val added = storedFits.map { (name, storedFit) -> yield(); fits.addFit(name, storedFit) }
                // The first imported fit is selected; if none was imported, the current selection
                // is kept.
                onSelect(added.firstOrNull() ?: selectedFit)
                // For example, a file with two fits and one unknown line adds both fits, selects
                // the first, and then lists the skipped line.
                if (added.isEmpty()) {
                    dialogs.showErrorDialog("No fits found in ${file.name}", title = "Import Failed")
                } else if (unknownLines.isNotEmpty()) {
                    dialogs.showInfoDialog("Unknown lines were skipped:\n" + unknownLines.joinToString("\n"), title = "Import")
                }
            } catch (e: IOException) {
                dialogs.showErrorDialog(e.message ?: e.toString(), title = "Import Failed")
            } finally {
                // Only IOException is caught. A cancellation from Stop passes through, and this
                // finally still closes the progress dialog.
                dialog = null
            }
        }
    }

    // This runs in the composition's scope. The text is built there, only the write moves to IO,
    // and an IO failure is shown as an error dialog.
    fun export(handle: FitHandle, file: File) = scope.launch {
        try {
            val text = fits.engineFitOf(handle).toText(handle.name)
            withContext(Dispatchers.IO) { file.writeText(text) }
        } catch (e: IOException) {
            dialogs.showErrorDialog(e.message ?: e.toString(), title = "Export Failed")
        }
    }

    // The list is built when a row's context menu opens, so each item acts on that row's handle.
    fun contextMenu(handle: FitHandle) = listOf(
        ContextMenuItem("Rename…") {
            // The new name reaches setName trimmed and never blank, because TextInputDialog
            // enables confirm only for non-blank text.
            dialog = { TextInputDialog("Rename Fit", handle.name, "Rename", closeDialog) { fits.setName(handle, it) } }
        },
        ContextMenuItem("Add Tag…") {
            // The entered text may hold several comma-separated tags, which are added to the fit's
            // tags. For example, "pvp, , solo " adds pvp and solo.
            dialog = { TextInputDialog("Add Tag", "", "Add", closeDialog) { fits.setTags(handle, handle.tags + tagsOf(it)) } }
        },
        ContextMenuItem("Duplicate") { onSelect(fits.duplicateFit(handle)) },
        ContextMenuItem("Export…") {
            dialog = {
                NativeWriteFilePickerDialog("Export Fit", "${handle.name}.txt", fitFilesFilter) { file ->
                    dialog = null
                    // The picker empties the slot itself; a null file exports nothing.
                    if (file != null) export(handle, file)
                }
            }
        },
        ContextMenuItem("Delete") {
            // Nothing is deleted until the user confirms, and then the deletion runs in a
            // coroutine of this composition.
            dialogs.showConfirmDialog("Delete the fit \"${handle.name}\"?", confirmText = "Delete") {
                scope.launch { fits.deleteFits(listOf(handle)) }
            }
        },
    )

    Column(modifier) {
        SearchField(searchText, { searchText = it }, Modifier.fillMaxWidth().padding(spacing.small), placeholder = "Search fits")
        Row(Modifier.padding(horizontal = spacing.small)) {
            // The new fit is named after the ship, is built from the ship's item id, and becomes
            // the selection.
            TextButton(onClick = { dialog = { NewFitDialog(closeDialog) { ship -> onSelect(fits.addFit(ship.name, StoredFit(ship.itemId))) } } }) {
                Text("New Fit")
            }
            TextButton(
                onClick = {
                    dialog = {
                        NativeReadFilePickerDialog("Import Fits", filenameFilter = fitFilesFilter) { file ->
                            dialog = null
                            if (file != null) import(file)
                        }
                    }
                }
            ) {
                Text("Import")
            }
        }
        // The list takes the height left under the search field and the buttons.
        LazyColumn(Modifier.weight(1f)) {
            items(handles) { handle ->
                ContextMenuArea(items = { contextMenu(handle) }) {
                    // Closing a tag chip removes just that tag from the fit.
                    FitRow(handle, selected = handle == selectedFit, onClick = { onSelect(handle) }) { tag ->
                        fits.setTags(handle, handle.tags - tag)
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the Column, and its state is keyed to the lambda instance that
    // is stored.
    dialog?.let { key(it) { it() } }
}

/**
 * Shows the fit name, then the ship type name as a caption, then one chip per tag when there are
 * any. The whole row is the click target.
 */
@Composable
private fun FitRow(handle: FitHandle, selected: Boolean, onClick: () -> Unit, onRemoveTag: (String) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .selectedBackground(selected)
            .clickable(onClick = onClick)
            .padding(horizontal = spacing.medium, vertical = spacing.xxsmall),
    ) {
        SingleLineText(handle.name)
        // The ship type is looked up in the EVE data by the handle's shipTypeId each time the row
        // composes.
        SingleLineText(IxlavikContext.eveData.shipType(handle.shipTypeId).name, style = IxlavikTheme.textStyles.caption)
        if (handle.tags.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing.xxsmall)) {
                for (tag in handle.tags) {
                    CloseableChip(tag, onClose = { onRemoveTag(tag) })
                }
            }
        }
    }
}

/**
 * Remembers one FocusRequester and requests focus once. The LaunchedEffect is keyed on that same
 * requester, so recomposing does not focus again.
 */
@Composable
internal fun rememberInitialFocus() = remember { FocusRequester() }.also { LaunchedEffect(it) { it.requestFocus() } }

/** The tags in [text]: separated by commas, trimmed, none blank. */
internal fun tagsOf(text: String) = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }

@Composable
internal fun TextInputDialog(title: String, initialText: String, confirmText: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Selected, so that typing replaces it
    var value by remember { mutableStateOf(TextFieldValue(initialText, TextRange(0, initialText.length))) }
    // Confirm passes this text trimmed and is enabled only when it is not blank. For example, "
    // Foo " confirms as "Foo", and "   " cannot be confirmed.
    val text = value.text
    InnerDialog(
        title = title,
        confirmText = confirmText,
        onConfirm = { onConfirm(text.trim()) },
        onDismiss = onDismiss,
        confirmEnabled = text.isNotBlank(),
    ) {
        // The field takes focus as the dialog opens, with the initial text already selected.
        OutlinedTextField(value, { value = it }, Modifier.focusRequester(rememberInitialFocus()), singleLine = true)
    }
}

/**
 * Picks the ship of a new fit by name.
 */
@Composable
private fun NewFitDialog(onDismiss: () -> Unit, onShipPicked: (ShipType) -> Unit) {
    var text by remember { mutableStateOf("") }
    // Shows up to eight suggested ships, recomputed on each text change. A blank query yields
    // none, because suggest returns an empty list when there are no query words.
    val ships by produceState(emptyList<ShipType>(), text) { value = IxlavikContext.autoSuggest.shipTypes(text).take(8) }
    // The highlight goes back to 0 whenever the suggestion list changes. With no suggestions,
    // getOrNull makes Enter pick nothing.
    val selected = remember(ships) { mutableStateOf(0) }
    val pick = { ship: ShipType ->
        onShipPicked(ship)
        onDismiss()
    }
    InnerDialog(title = "New Fit", onDismiss = onDismiss) {
        Column {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .focusRequester(rememberInitialFocus())
                    .suggestionKeys(ships.size, selected)
                    .onKeyShortcut(KeyShortcut(Key.Enter)) { ships.getOrNull(selected.value)?.let(pick) },
                singleLine = true,
                placeholder = { Text("Ship") },
            )
            // Clicking a suggestion and pressing Enter both go through pick, which reports the
            // ship and then closes the dialog.
            ships.forEachIndexed { i, ship ->
                SingleLineText(
                    text = ship.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectedBackground(i == selected.value)
                        .clickable { pick(ship) }
                        .padding(spacing.xsmall),
                )
            }
        }
    }
}

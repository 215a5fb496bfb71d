/*
 * Shows the tournament from IxlavikContext.tournaments: a side column with its emblem, its name
 * and the user's compositions, and a detail column for the selected composition. The selection is
 * kept as a composition id and looked up again in context.compositions on each recomposition.
 * Edits never change a composition in place; they build a copy and hand it to context.put, and
 * CompositionDetails does the same with its ship list. A single remembered slot holds the naming
 * dialog, composed after the row so it lies on top.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.setText

import kotlinx.coroutines.launch

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.isFlagship
import ixlavik.setFlagship
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.IxlavikTheme.spacing
import ixlavik.ui.SingleLineText
import ixlavik.ui.rememberInitialFocus
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.selectedBackground
import ixlavik.ui.widgets.suggestionKeys

// The emblem drawables, in the order Icons.Emblem takes them
private val EMBLEMS = listOf("ag7", "atxxi", "doctrine")

/**
 * The user's compositions for the context's tournament.
 */
@Composable
fun TournamentsWindowContent() {
    val context = IxlavikContext.tournaments
    val tournament = context.tournament
    val dialogs = LocalStandardDialogs.current
    // Starts on the first composition, or null when there are none. Keeping the id rather than the
    // object keeps the selection on a composition after an edit replaces it with a copy.
    var selectedId by remember { mutableStateOf(context.compositions.firstOrNull()?.id) }
    // Null when nothing is chosen or the chosen id is no longer present, for example after Delete;
    // the detail column is then not composed.
    val composition = context.compositions.firstOrNull { it.id == selectedId }
    // Holds at most one dialog: setting it replaces whatever is shown, and null hides it.
    var dialog by remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
    // The dialog passes the trimmed name to onConfirm; within the shown code, only onDismiss
    // clears the slot.
    fun nameDialog(title: String, initialName: String, onConfirm: (String) -> Unit) {
        dialog = {
            var name by remember { mutableStateOf(initialName) }
            InnerDialog(title = title, confirmText = "OK", onConfirm = { onConfirm(name.trim()) }, onDismiss = { dialog = null }, confirmEnabled = name.isNotBlank()) {
                // The field requests focus when first composed, so typing can start at once.
                // Because confirm is disabled while the name is blank, onConfirm never receives an
                // empty trimmed name.
                OutlinedTextField(name, { name = it }, Modifier.focusRequester(rememberInitialFocus()), singleLine = true)
            }
        }
    }

    Row(Modifier.fillMaxSize().padding(spacing.edgeMargins), horizontalArrangement = Arrangement.spacedBy(spacing.xlarge)) {
        Column(Modifier.width(220.dp).verticalScroll(rememberScrollState())) {
            // Icons.Emblem takes the emblem's position in EMBLEMS, so the list's order must match
            // what it expects; an emblem not in the list gives -1.
            Icons.Emblem(EMBLEMS.indexOf(tournament.emblem), Modifier.size(96.dp))
            Text(tournament.name, style = IxlavikTheme.textStyles.mediumHeading)
            // The new composition's id becomes the selection, so the new composition opens at
            // once.
            TextButton(onClick = { nameDialog("New Composition", "") { selectedId = context.newComposition(it).id } }) {
                Text("New Composition")
            }
            // Every row has the same modifier chain; the highlight alpha is 0.15 for the selected
            // row and 0 for the others.
            for (c in context.compositions) {
                SingleLineText(
                    text = c.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colors.primary.copy(alpha = if (c.id == selectedId) 0.15f else 0f))
                        .clickable { selectedId = c.id }
                        .padding(spacing.xsmall),
                )
            }
        }
        if (composition != null) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(spacing.xsmall)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(composition.name, style = IxlavikTheme.textStyles.mediumHeading)
                    // put stores a copy with the new name and the same id, so the selection stays
                    // on the renamed composition.
                    TextButton(onClick = { nameDialog("Rename Composition", composition.name) { context.put(composition.copy(name = it)) } }) {
                        Text("Rename")
                    }
                    // Deletion goes through the shared confirm dialog. Afterwards the lookup by
                    // selectedId finds nothing, and the details disappear.
                    TextButton(onClick = { dialogs.showConfirmDialog("Delete \"${composition.name}\"?", confirmText = "Delete") { context.delete(composition) } }) {
                        Text("Delete")
                    }
                }
                // Keyed by id, so state remembered inside the details, such as the search text and
                // the highlighted suggestion, starts fresh when another composition is chosen.
                key(composition.id) { CompositionDetails(composition, tournament) }
            }
        }
    }
    // Keyed by the lambda itself, so each new dialog gets fresh remembered state, such as its name
    // field, instead of inheriting the previous dialog's.
    dialog?.let { key(it) { it() } }
}

/**
 * Shows one composition's cost, the reasons its ships break the rules, its ship rows, an add-a-fit
 * search and a utilities summary. Every change goes through setShips, which puts a copied
 * composition into the tournaments context; the caller then passes the new composition back in.
 */
@Composable
private fun CompositionDetails(composition: Composition, tournament: Tournament) {
    val fits = IxlavikContext.fits
    val rules = tournament.rules.compositionRules
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    // The producer restarts whenever composition changes and maps each ship's fit handle to its
    // engine fit, skipping ships without a fit. Until it finishes, the map is empty, so flagship
    // boxes and utilities briefly show nothing.
    val fitByHandle by produceState(emptyMap<FitHandle, Fit>(), composition) {
        value = composition.ships.mapNotNull { it.fit }.associateWith { fits.engineFitOf(it) }
    }
    fun setShips(ships: List<Composition.Ship>) = IxlavikContext.tournaments.put(composition.copy(ships = ships))

    Text("Cost: ${rules.compositionCost(composition)} of ${rules.maxCompositionCost} points")
    for (reason in rules.compositionShipsIllegalityReason(composition)) {
        Text(reason, color = MaterialTheme.colors.error)
    }
    composition.ships.forEachIndexed { index, ship ->
        val fit = fitByHandle[ship.fit]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Replaces only the ship at this index, so the list keeps its order and length.
            Checkbox(ship.active, { active -> setShips(composition.ships.mapIndexed { i, s -> if (i == index) s.copy(active = active) else s }) })
            SingleLineText(
                text = ship.shipType.name + ship.fit?.let { " – ${it.name}" }.orEmpty(),
                modifier = Modifier.width(280.dp).clickable(enabled = ship.fit != null) {
                    // The !! holds because clickable is disabled for a ship without a fit.
                    IxlavikWindowManager.openFitInSecondaryWindow(ship.fit!!, tournament.rules)
                },
            )
            // A ship type without a cost in the rules shows a dash instead of a number.
            SingleLineText("${rules.shipCost[ship.shipType] ?: "–"} points", modifier = Modifier.width(80.dp))
            // Removes by index, so of two identical ships only the clicked one is removed.
            Icon(IxlavikTheme.iconStyle.Close, "Remove", Modifier.clickable { setShips(composition.ships.filterIndexed { i, _ -> i != index }) })
            if (fit != null) {
                // The flagship flag is set on the fit itself, through fits.modify in a coroutine,
                // not on the composition.
                Checkbox(fit.isFlagship, { value -> scope.launch { fits.modify(fit) { setFlagship(fit, value) } } })
                Text("Flagship")
            }
        }
    }

    var searchText by remember { mutableStateOf("") }
    // Recomputed whenever the text or fits.handlesKey changes. A blank search gives no
    // suggestions; any other search gives at most six.
    val handles by produceState(emptyList<FitHandle>(), searchText, fits.handlesKey) {
        value = if (searchText.isBlank()) emptyList() else IxlavikContext.fitsAutoSuggest(searchText).take(6)
    }
    // Keyed on the suggestion list, so each new list starts with its first entry highlighted.
    val selected = remember(handles) { mutableStateOf(0) }
    // The new ship's type comes from the handle's shipTypeId, and the ship is appended after the
    // existing ones.
    val add = { handle: FitHandle -> setShips(composition.ships + Composition.Ship(IxlavikContext.eveData.shipType(handle.shipTypeId), handle)) }
    SearchField(
        text = searchText,
        onTextChange = { searchText = it },
        modifier = Modifier
            .width(320.dp)
            .suggestionKeys(handles.size, selected)
            .onKeyShortcut(KeyShortcut(Key.Enter)) { handles.getOrNull(selected.value)?.let(add) },
        placeholder = "Add a fit",
    )
    // The highlighted suggestion is the one Enter adds, and it moves with Up and Down through the
    // keys set on the field.
    handles.forEachIndexed { i, handle ->
        TextButton(onClick = { add(handle) }, Modifier.selectedBackground(i == selected.value)) {
            Text(handle.name)
        }
    }

    // Only active ships whose fits have already loaded count toward the utilities.
    val lines = utilitiesSummary(IxlavikContext.eveData, composition.activeShips.mapNotNull { fitByHandle[it.fit] })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Utilities", style = IxlavikTheme.textStyles.mediumHeading)
        // Copies the same lines as plain text, one line per utility.
        TextButton(onClick = { clipboard setText plainTextSummary(lines) }) { Text("Copy") }
    }
    for (line in lines) {
        Text("${line.count}× ${line.name}: ${line.summary}")
    }
}

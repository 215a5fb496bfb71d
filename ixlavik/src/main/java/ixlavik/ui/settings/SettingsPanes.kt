/*
 * Draws the settings panes; most use SettingsColumn for a titled column that reads and writes the
 * shared settings and skill sets held by IxlavikContext. Checkbox rows write straight into the
 * setting properties, and FitExportSettings backs its properties with keys in a SettingsFile. The
 * skill set pane offers a default choice, a level slider per skill, and rename, delete and add
 * actions. Rename and add open a text dialog kept in local state and drawn after the list. Delete
 * goes through the shared confirmation dialog instead.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import compose.utils.VSpacer

import eve.data.asIsk

import kotlin.math.roundToInt

import ixlavik.IxlavikContext
import ixlavik.ReleaseType
import ixlavik.SettingsFile
import ixlavik.SkillSetHandle
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextInputDialog
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.RadioButtonWithText

/**
 * What the fit text export (`Fit.toText`) writes besides the ship's modules, rigs and subsystems.
 */
class FitExportSettings(file: SettingsFile) {
    /**
     * Each property is delegated to a boolean stored under its key in the settings file, with true
     * as the default.
     */
    var includeDrones by file.boolean("fitExport.includeDrones", true)
    var includeImplantsAndBoosters by file.boolean("fitExport.includeImplantsAndBoosters", true)
    var includeCargo by file.boolean("fitExport.includeCargo", true)
}

/**
 * Gives every pane that uses it the same edge margins, medium spacing between children and a
 * heading.
 */
@Composable
private fun SettingsColumn(title: String, content: @Composable ColumnScope.() -> Unit) = Column(
    modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
    verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
) {
    Text(title, style = IxlavikTheme.textStyles.mediumHeading)
    content()
}

/**
 * The whole row is the toggle target, so clicking the text flips the box too.
 */
@Composable
private fun CheckboxWithText(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) = Row(
    modifier = Modifier.toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The checkbox has no handler of its own, so the row's toggleable is the only place a click is
    // handled.
    Checkbox(checked = checked, onCheckedChange = null)
    Text(text)
}

@Composable
fun AppearanceSettingsPane() = SettingsColumn("Appearance") {
    // Fixed text; the pane reads no settings.
    Text("Ixlavik has a light theme, at your system's display scale; there is nothing to set.")
}

@Composable
fun ExportFitSettingsPane() = SettingsColumn("Include in fits exported or copied as text") {
    // Each checkbox assigns its setting directly; the pane has no save step of its own.
    val settings = IxlavikContext.settings.fitExport
    CheckboxWithText("Drones", settings.includeDrones) { settings.includeDrones = it }
    CheckboxWithText("Implants and boosters", settings.includeImplantsAndBoosters) {
        settings.includeImplantsAndBoosters = it
    }
    CheckboxWithText("Cargo", settings.includeCargo) { settings.includeCargo = it }
}

@Composable
fun SkillSetsSettingsPane() = SettingsColumn("Default skill set") {
    Text("Fits with no skill set of their own use this one.")
    val skillSets = IxlavikContext.skillSets
    val dialogs = LocalStandardDialogs.current
    // Holds the dialog to show, or null. Setting it opens that dialog, and closeDialog clears it.
    var dialog by remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
    val closeDialog = { dialog = null }
    // The skill sets scroll; the New Skill Set button stays below them
    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        // Null leads the list and stands for the built-in choice with every skill at level V.
        for (handle in listOf<SkillSetHandle?>(null) + skillSets.handles) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButtonWithText(
                    text = handle?.name ?: "All skills at level V",
                    selected = skillSets.defaultHandle == handle,
                    onSelect = { skillSets.setDefaultSkillSet(handle) },
                )
                // The built-in entry can't be renamed or deleted, so its row ends after the radio
                // button.
                if (handle == null) return@Row
                TextButton(
                    onClick = {
                        dialog = { TextInputDialog("Rename Skill Set", handle.name, "Rename", closeDialog) { skillSets.updateSkillSet(handle, name = it) } }
                    },
                ) { Text("Rename") }
                // Deleting asks through the shared confirmation dialog rather than through the
                // local dialog state.
                TextButton(
                    onClick = {
                        dialogs.showConfirmDialog("Delete the skill set \"${handle.name}\"?", confirmText = "Delete") { skillSets.deleteSkillSet(handle) }
                    },
                ) { Text("Delete") }
            }
            // Each custom skill set lists every skill type, with a slider for that skill's level.
            if (handle != null) for (skill in IxlavikContext.eveData.skillTypes) {
                val level = handle.skillSet.levelOf(skill.itemId)
                Row(Modifier.padding(start = IxlavikTheme.spacing.larger), verticalAlignment = Alignment.CenterVertically) {
                    Text("${skill.name}: $level", Modifier.width(220.dp))
                    // A range of 0 to 5 with 4 steps gives six stops, one for each level from 0 to
                    // 5.
                    Slider(
                        value = level.toFloat(),
                        onValueChange = { value ->
                            value.roundToInt().takeIf { it != level }?.let {
                                // An update is written only when the rounded slider value differs
                                // from the current level, so dragging within one step causes no
                                // writes. The new map is the old one with only this skill's level
                                // replaced.
                                skillSets.updateSkillSet(handle, levels = handle.skillSet.levelBySkillId + (skill.itemId to it))
                            }
                        },
                        modifier = Modifier.width(200.dp),
                        valueRange = 0f..5f,
                        steps = 4,
                    )
                }
            }
        }
    }
    // Opens the text dialog with an empty name and adds a skill set under whatever name is
    // entered.
    TextButton({ dialog = { TextInputDialog("New Skill Set", "", "Add", closeDialog) { skillSets.addSkillSet(it) } } }) { Text("New Skill Set") }
    // Drawn last, so an open dialog comes after all of the pane's content.
    dialog?.invoke()
}

@Composable
fun TournamentsSettingsPane() = SettingsColumn("Tournaments") {
    // Fixed text apart from the tournament name, which comes from the context.
    Text("The Tournaments window judges compositions by the rules of ${IxlavikContext.tournaments.tournament.name}, the only tournament known; there is nothing to set.")
}

@Composable
fun PricesSettingsPane() = SettingsColumn("Prices") {
    val prices = IxlavikContext.settings.prices
    CheckboxWithText("Show prices in the fit editor", prices.showInFitEditor) { prices.showInFitEditor = it }
    CheckboxWithText("Show prices of suggested items", prices.showInFitEditorSuggestedItems) {
        prices.showInFitEditorSuggestedItems = it
    }
    Text("Your prices", style = IxlavikTheme.textStyles.mediumHeading)
    // When there are no overrides, a hint says where one can be set.
    if (prices.overrides.isEmpty()) {
        Text("None; an item's menu in the fit editor sets one.")
    }
    for ((typeId, price) in prices.overrides) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Searches all item types for the id on every row. An id that isn't found shows as
            // "Item" followed by the number.
            val name = IxlavikContext.eveData.itemTypes.firstOrNull { it.itemId == typeId }?.name ?: "Item $typeId"
            Text("$name: ${price.asIsk()}")
            // Removing the entry drops this override from the price settings.
            TextButton(onClick = { prices.overrides -= typeId }) { Text("Remove") }
        }
    }
}

@Composable
fun SoftwareUpdateSettingsPane() = Column(
    modifier = Modifier.fillMaxWidth().padding(IxlavikTheme.spacing.edgeMargins),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    // Makes the version and update status text selectable so it can be copied.
    SelectionContainer(content = ComposableSingletonsSoftwareUpdatesPane.versionAndUpdateStatus)
    VSpacer(IxlavikTheme.spacing.xlarge)
    Text("Offer releases of", style = IxlavikTheme.textStyles.mediumHeading)
    val settings = IxlavikContext.settings.ixlavikReleases
    Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        // One radio button per release type, in declaration order. Every lane except STABLE gets "
        // or better" added to its label.
        for (lane in ReleaseType.entries) {
            RadioButtonWithText(
                text = lane.displayName + if (lane == ReleaseType.STABLE) "" else " or better",
                selected = settings.upgradeLane == lane,
                onSelect = { settings.upgradeLane = lane },
            )
        }
    }
}

@Composable
fun AboutPane() = SettingsColumn("Ixlavik") {
    Text("Version 1.9.1-ag7")
    Text("A ship-fitting program for EVE Online.")
    Text(
        "This build runs on stand-ins for the EVE item database, the market price server and the releases feed.",
        style = IxlavikTheme.textStyles.detailedText(),
    )
}

package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuBar

import eve.data.EveItemType
import eve.data.ModuleType

import kotlinx.coroutines.launch

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fiteditor.fitModuleAction
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.market.MiniMarketTree
import ixlavik.ui.widgets.ThreePanelScaffold

/**
 * The main window: the fit list and the market on the left, the selected fit's editor in the middle and its stats
 * on the right.
 */
@Composable
fun MainWindow(onCloseRequest: () -> Unit) {
    var selectedHandle by remember { mutableStateOf<FitHandle?>(null) }
    // A fit deleted anywhere (fit list, editor) is no longer shown
    val selectedFit = selectedHandle?.takeIf { it in IxlavikContext.fits.handles }
    IxlavikWindow("Ixlavik", DpSize(1500.dp, 950.dp), onCloseRequest) {
        MenuBar {
            Menu("Windows") {
                Item("Settings", onClick = IxlavikWindowManager::showSettingsWindow)
                Item("Graphs", onClick = { IxlavikWindowManager.showGraphsWindow(selectedFit) })
                Item("Tournaments", onClick = IxlavikWindowManager::showTournamentsWindow)
            }
        }
        MainWindowContent(selectedFit, onSelect = { selectedHandle = it })
    }
}

@Composable
private fun MainWindowContent(selectedFit: FitHandle?, onSelect: (FitHandle?) -> Unit) {
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val fit by produceState<Fit?>(null, selectedFit) {
        value = selectedFit?.let { IxlavikContext.fits.engineFitOf(it) }
    }
    ThreePanelScaffold(
        left = {
            Column {
                FitList(selectedFit, onSelect, Modifier.weight(1f))
                // Picking an item fits it to the shown fit
                val fitPicked = { itemType: EveItemType ->
                    fit?.let { fitItem(it, itemType) { message -> scope.launch { snackbarHostState.showSnackbar(message) } } }
                    Unit
                }
                MiniMarketTree(
                    rootGroups = listOf(IxlavikContext.eveData.marketGroups.shipEquipment),
                    title = "Ship Equipment",
                    filter = { true },
                    onItemPicked = fitPicked,
                    onItemActivated = fitPicked,
                    modifier = Modifier.weight(1f),
                )
            }
        },
        middle = {
            fit?.let {
                key(it) { FitEditor(it, windowManager = IxlavikWindowManager, fitOpener = IxlavikWindowManager) }
            }
        },
        right = { fit?.let { FitStats(it) } },
        snackbarHostState = snackbarHostState,
    )
}

/**
 * Fits the module into the first free slot of its rack, as an edit that can be undone in the fit editor.
 */
private fun fitItem(fit: Fit, itemType: EveItemType, showMessage: (String) -> Unit) {
    // The ship equipment market holds only modules
    val moduleType = itemType as? ModuleType ?: return
    val slotIndex = fit.modules.rack(moduleType.slotType).indexOf(null)
    if (slotIndex < 0) return showMessage("No free slot for ${moduleType.name}")
    fit.fitModuleAction(moduleType, slotIndex)?.let { IxlavikContext.fitEditorSavedFitStateFor(fit).undoRedoQueue(fit).performAndAppend(it) }
}

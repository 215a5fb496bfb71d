/*
 * Shows an outlined button that drops down a menu of actions. The actions come from running a
 * builder lambda on an ActionsMenuScope. The scope only collects items; the button turns each one
 * into a MenuItem whose click closes the menu first and then runs the action.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import ixlavik.ui.widgets.MenuItem

/**
 * A button opening a menu of the actions [content] adds.
 */
@Composable
fun ActionsMenuButton(text: String, content: ActionsMenuScope.() -> Unit) {
    // This is remembered across recompositions, so the menu stays open until it is dismissed or an
    // item is picked.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }) {
            Text(text)
            Icon(IxlavikTheme.iconStyle.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // A fresh scope is built on each composition of the menu. The list therefore reflects
            // content as it is now, and actions never pile up from earlier runs.
            for (action in ActionsMenuScope().apply(content).actions) {
                // The menu closes before onClick runs, so an action that opens a dialog or throws
                // still leaves it closed.
                MenuItem(action.text, onClick = { expanded = false; action.onClick() }, icon = action.icon)
            }
        }
    }
}

/**
 * The constructor is internal, so code outside this module gets a scope only through
 * ActionsMenuButton's content lambda.
 */
class ActionsMenuScope internal constructor() {
    internal class Action(val text: String, val icon: (@Composable () -> Unit)?, val onClick: () -> Unit)

    internal val actions = mutableListOf<Action>()

    /**
     * Adds an action to the menu; clicking it closes the menu and calls [onClick].
     */
    fun item(text: String, icon: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
        actions += Action(text, icon, onClick)
    }
}

/*
 * Wraps OutlinedTextField as a single-line search box with a search icon. Text and changes pass
 * straight through, so the caller owns the state; the placeholder shows only while the field is
 * empty and defaults to "Search".
 */
package ixlavik.ui.widgets

import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A one-line text field with a search icon, showing [placeholder] while empty.
 */
@Composable
fun SearchField(text: String, onTextChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: String = "Search") {
    OutlinedTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier,
        singleLine = true,
        placeholder = { Text(placeholder) },
        leadingIcon = ComposableSingletonsSearchFieldKt.searchIcon,
    )
}

package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The default content of an item listed in a slot row (e.g. a suggested item): only its text.
 */
val SlotRowTextItemContent: @Composable RowScope.(Any?, String) -> Unit
    get() = ComposableSingletonsSlotRowKt.textItemContent

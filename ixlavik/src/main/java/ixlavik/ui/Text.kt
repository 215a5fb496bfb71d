package ixlavik.ui

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

import eve.data.ImplantType
import eve.data.ShipType
import eve.data.TacticalModeType

/**
 * Text that never wraps; what doesn't fit is ellipsized.
 */
@Composable
fun SingleLineText(text: String, style: TextStyle = LocalTextStyle.current, modifier: Modifier = Modifier) =
    Text(text, modifier, style = style, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)

/**
 * The ship's name with the faction-variant suffixes abbreviated, e.g. "Caracal NI".
 */
fun shortName(shipType: ShipType) = shipType.name
    .replace(" Navy Issue", " NI")
    .replace(" Fleet Issue", " FI")

/**
 * The implant's name without its maker and model nickname, e.g. "Capacitor Management EM-805".
 */
fun ImplantType.shortName() = name.substringAfterLast("' ", name)

/**
 * The mode's kind, e.g. "Defense".
 */
fun TacticalModeType.shortName() = kind.displayName

package ixlavik.utils

import androidx.compose.ui.text.TextLayoutResult

/** Text layout callback that ignores the layout result. */
object ColoredTextBoxLayoutCallback : (TextLayoutResult) -> Unit {
  /**
   * Empty body; every caller shares this one stateless instance.
   */
  override fun invoke(layoutResult: TextLayoutResult) {}
}

package ixlavik.ui.tournaments

/**
 * One summary row; the plain-text copy is built only on first use.
 */
class UtilitySummaryLine(val count: Int, val name: String, val summary: String) {
    // The summary with non-breaking spaces and hyphens replaced by plain ones
    val plainTextSummary by lazy { summary.replace('\u00A0', ' ').replace('‑', '-') }
}

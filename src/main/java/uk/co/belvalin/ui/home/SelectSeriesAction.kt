package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.XtreamSeries

/**
 * Marks the given series as the selected one.
 */
internal class SelectSeriesAction(
    private val show: XtreamSeries,
    private val selectedSeries: MutableState<XtreamSeries?>,
) : () -> Unit {
    override fun invoke() {
        // Selecting the same series again writes an equal value, which leaves the selection
        // unchanged.
        selectedSeries.value = show
    }
}

/*
 * Click handler that passes a series item's XtreamSeries to onOpenSeries; other item kinds fail
 * the cast.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamSeries

private class OpenSeriesAction(
    private val onOpenSeries: (XtreamSeries) -> Unit,
    private val item: SearchDisplayItem,
) : () -> Unit {
    override fun invoke() = onOpenSeries((item as SearchDisplayItem.Series).series)
}

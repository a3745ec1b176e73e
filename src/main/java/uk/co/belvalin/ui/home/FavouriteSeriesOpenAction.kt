/*
 * Turns a saved favourite series into an XtreamSeries and passes it to the open callback when
 * invoked.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.XtreamSeries

internal class FavouriteSeriesOpenAction(
    private val onOpenSeries: (XtreamSeries) -> Unit,
    private val favourite: FavouriteSeries,
) : () -> Unit {
    override fun invoke() {
        onOpenSeries(favourite.toXtreamSeries())
    }
}

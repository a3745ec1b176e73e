/*
 * Click handler that passes a movie item's XtreamMovie to onOpenMovie; other item kinds fail the
 * cast.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamMovie

private class OpenMovieAction(
    private val onOpenMovie: (XtreamMovie) -> Unit,
    private val item: SearchDisplayItem,
) : () -> Unit {
    override fun invoke() = onOpenMovie((item as SearchDisplayItem.Movie).movie)
}

/*
 * Turns a saved favourite movie into an XtreamMovie and passes it to the open callback when
 * invoked.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.FavouriteMovie
import uk.co.belvalin.data.iptv.XtreamMovie

internal class FavouriteMovieOpenAction(
    private val onOpenMovie: (XtreamMovie) -> Unit,
    private val favourite: FavouriteMovie,
) : () -> Unit {
    override fun invoke() {
        onOpenMovie(favourite.toXtreamMovie())
    }
}

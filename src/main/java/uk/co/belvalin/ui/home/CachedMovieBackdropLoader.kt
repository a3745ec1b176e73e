package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * Loads a movie's backdrop through the shared home cache, so no request is made until invoked.
 */
private class CachedMovieBackdropLoader(
    private val session: XtreamSession,
    private val movie: XtreamMovie,
    private val cache: BelvaLinHomeBackdropCache,
) : suspend () -> String? {
    override suspend fun invoke(): String? = movieBackdrop(cache, session, movie)
}

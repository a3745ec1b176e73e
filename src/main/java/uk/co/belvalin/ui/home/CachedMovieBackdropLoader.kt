package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamVodClient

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

/**
 * The backdrop of the movie's details, kept per movie in the cache; without one the poster is used.
 */
internal suspend fun movieBackdrop(
    cache: BelvaLinHomeBackdropCache,
    session: XtreamSession,
    movie: XtreamMovie,
): String? = cache.load("movie:${movie.id}") {
    XtreamVodClient.getMovieDetails(session, movie).getOrNull()?.backdropUrl ?: movie.posterUrl
}

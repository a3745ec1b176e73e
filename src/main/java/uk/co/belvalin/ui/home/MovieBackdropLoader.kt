package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamVodClient
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * Defers the movie backdrop lookup until invoked; the result comes from the shared backdrop cache.
 */
internal class MovieBackdropLoader(
    private val session: XtreamSession,
    private val movie: XtreamMovie,
    private val cache: BelvaLinHomeBackdropCache,
) : suspend () -> String? {
    override suspend fun invoke(): String? = movieBackdrop(cache, session, movie)
}

/**
 * The movie's backdrop from its details, looked up once per movie through the home cache (a miss
 * is kept for a minute, like any failed lookup).
 */
internal suspend fun movieBackdrop(
    cache: BelvaLinHomeBackdropCache,
    session: XtreamSession,
    movie: XtreamMovie,
): String? = cache.load("movie:${movie.id}") {
    XtreamVodClient.getMovieDetails(session, movie).getOrNull()?.backdropUrl
}

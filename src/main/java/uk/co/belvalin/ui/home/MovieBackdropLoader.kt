/*
 * Offers a movie's cached backdrop as a suspend loader. Each call delegates to movieBackdrop with
 * the held cache, session and movie.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession

internal class MovieBackdropLoader(
    private val session: XtreamSession,
    private val movie: XtreamMovie,
    private val cache: BelvaLinHomeBackdropCache,
) : suspend () -> String? {
    override suspend fun invoke(): String? = movieBackdrop(cache, session, movie)
}

package uk.co.belvalin.data.iptv

import android.content.Context

/** Loads all IPTV movies, or an empty list when there is no session or movies are not allowed. */
internal class BelvaLinMovieRequest(
    private val iptv: XtreamSession?,
    private val moviesAllowed: Boolean,
    private val context: Context,
) {
    /**
     * A missing session or disallowed movies yields success with no items, so the caller does not
     * report IPTV as failed.
     */
    suspend fun request(): Result<List<XtreamMovie>> = if (iptv != null && moviesAllowed) {
        XtreamContentRepository.getAllMovies(context, iptv)
    } else {
        Result.success(emptyList())
    }
}

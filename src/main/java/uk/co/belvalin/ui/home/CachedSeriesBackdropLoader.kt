package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSeriesClient
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * Loads a series' backdrop through the shared home cache, so no request is made until invoked.
 */
private class CachedSeriesBackdropLoader(
    private val session: XtreamSession,
    private val series: XtreamSeries,
    private val cache: BelvaLinHomeBackdropCache,
) : suspend () -> String? {
    override suspend fun invoke(): String? = seriesBackdrop(cache, session, series)
}

/**
 * The series' own backdrop when the catalogue has one, otherwise the one from its details, then
 * the cover; kept per series in the cache.
 */
internal suspend fun seriesBackdrop(
    cache: BelvaLinHomeBackdropCache,
    session: XtreamSession,
    series: XtreamSeries,
): String? = cache.load("series:${series.id}") {
    series.backdropUrl
        ?: XtreamSeriesClient.getSeriesDetails(session, series).getOrNull()?.backdropUrl
        ?: series.coverUrl
}

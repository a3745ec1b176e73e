package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSeriesClient
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * Defers the series backdrop lookup until invoked; the result comes from the shared backdrop
 * cache.
 */
internal class SeriesBackdropLoader(
    private val session: XtreamSession,
    private val show: XtreamSeries,
    private val cache: BelvaLinHomeBackdropCache,
) : suspend () -> String? {
    override suspend fun invoke(): String? = seriesBackdrop(cache, session, show)
}

/**
 * The series' backdrop: the one the catalogue lists, else the one its details give, looked up once
 * per series through the home cache.
 */
internal suspend fun seriesBackdrop(
    cache: BelvaLinHomeBackdropCache,
    session: XtreamSession,
    show: XtreamSeries,
): String? = cache.load("series:${show.id}") {
    show.backdropUrl?.takeIf(String::isNotBlank)
        ?: XtreamSeriesClient.getSeriesDetails(session, show).getOrNull()?.backdropUrl
}

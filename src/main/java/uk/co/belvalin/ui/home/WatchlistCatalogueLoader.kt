/*
 * Finds the watchlisted movie and series ids in the full IPTV catalogue and drops titles whose
 * category is in the stored hidden ids. It returns the matches keyed by id, along with the request
 * they answer and a failure flag. A section is fetched only when a session exists and that section
 * has ids to find. Otherwise its map is empty and no fetch is made.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * The watchlisted IPTV titles found in the catalogue, by id, for one load request; failed tells a
 * fetch failure apart from titles that are gone.
 */
internal data class WatchlistCatalogue(
    val request: Any?,
    val movies: Map<String, XtreamMovie>,
    val series: Map<String, XtreamSeries>,
    val failed: Boolean,
)

internal suspend fun loadWatchlistCatalogue(
    context: Context,
    iptv: XtreamSession?,
    movieIds: HashSet<String>,
    seriesIds: HashSet<String>,
    request: Any?,
): WatchlistCatalogue {
    /**
     * Either fetch can set this in its getOrElse. A failed fetch gives an empty list, so this flag
     * is what separates "could not load" from "not found".
     */
    var failed = false
    val store = BelvaLinIptvCategoryStore(context)
    val movies = if (iptv == null || movieIds.isEmpty()) {
        emptyMap()
    } else {
        val hidden = store.load(iptv, BelvaLinIptvCategorySection.MOVIES).hiddenIds
        XtreamContentRepository.getAllMovies(context, iptv)
            .getOrElse {
                failed = true
                emptyList()
            }
            .filter { movie -> movie.id in movieIds && movie.categoryId !in hidden }
            .associateBy(XtreamMovie::id)
    }
    val series = if (iptv == null || seriesIds.isEmpty()) {
        emptyMap()
    } else {
        val hidden = store.load(iptv, BelvaLinIptvCategorySection.SERIES).hiddenIds
        XtreamContentRepository.getAllSeries(context, iptv)
            .getOrElse {
                failed = true
                emptyList()
            }
            .filter { item -> item.id in seriesIds && item.categoryId !in hidden }
            .associateBy(XtreamSeries::id)
    }
    /**
     * request is passed through unchanged, so a caller can match this result to the load that
     * produced it.
     */
    return WatchlistCatalogue(
        request,
        movies,
        series,
        failed,
    )
}

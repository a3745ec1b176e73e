/*
 * Draws one cell of a search-results grid. It takes the display item at the given position and
 * shows a SearchResultCard suited to its kind. Live channels get a wide card, and tapping one
 * hands over the whole live TV result list. Movies and series get narrow cards with a subtitle and
 * watchlist state, which is read from the LocalBelvaLinWatchlist composition local.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import uk.co.belvalin.data.iptv.IptvSearchResults
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamStream

@Composable
internal fun LazyGridItemScope.IptvSearchResultsGridItem(
    items: List<SearchDisplayItem>,
    index: Int,
    onOpenLiveTv: (XtreamStream, List<XtreamStream>) -> Unit,
    results: IptvSearchResults,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit,
) {
    // items[index] throws IndexOutOfBoundsException when index is outside the list, so the caller
    // must pass a position taken from this same list.
    when (val displayItem = items[index]) {
        is SearchDisplayItem.LiveTv -> {
            // The click passes the tapped stream together with results.liveTv, so the receiver
            // gets the full live channel result set, not just the entries in items.
            SearchResultCard(
                title = displayItem.stream.name,
                subtitle = "Live TV",
                imageUrl = displayItem.stream.iconUrl,
                isWideCard = true,
                onClick = { onOpenLiveTv(displayItem.stream, results.liveTv) },
            )
        }

        is SearchDisplayItem.Movie -> {
            // When no watchlist is provided in the composition, the ?. call yields null and the
            // card gets no entry.
            val watchlistEntry: BelvaLinWatchlistEntry? = LocalBelvaLinWatchlist.current?.movie(displayItem.movie)
            // The year is added only when non-null and non-blank: "2019" gives "Movie  •  2019",
            // while a blank or missing year leaves just "Movie".
            SearchResultCard(
                title = displayItem.movie.name,
                subtitle = listOfNotNull("Movie", displayItem.movie.year?.takeIf { year -> year.isNotBlank() })
                    .joinToString("  •  "),
                imageUrl = displayItem.movie.posterUrl,
                isWideCard = false,
                onClick = { onOpenMovie(displayItem.movie) },
                watchlistKey = displayItem.key,
                watchlistEntry = watchlistEntry,
            )
        }

        is SearchDisplayItem.Series -> {
            val watchlistEntry: BelvaLinWatchlistEntry? = LocalBelvaLinWatchlist.current?.series(displayItem.series)
            // Follows the same rule with the release date: with none, the subtitle is "Series"
            // alone.
            SearchResultCard(
                title = displayItem.series.name,
                subtitle = listOfNotNull("Series", displayItem.series.releaseDate?.takeIf { value -> value.isNotBlank() })
                    .joinToString("  •  "),
                imageUrl = displayItem.series.coverUrl,
                isWideCard = false,
                onClick = { onOpenSeries(displayItem.series) },
                watchlistKey = displayItem.key,
                watchlistEntry = watchlistEntry,
            )
        }
    }
}

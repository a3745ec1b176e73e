package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSeries

// Series whose names contain the query (at least two characters); names that start with
// the query come first, then the rest in alphabetical order.
private fun searchSeriesCatalogue(
    catalogue: List<XtreamSeries>,
    query: String,
): List<XtreamSeries> {
    // Queries shorter than two characters, including empty, return no results rather than the
    // whole catalogue.
    if (query.length < 2) return emptyList()
    return catalogue
        .asSequence()
        .filter { it.name.contains(query, ignoreCase = true) }
        .sortedWith { first, second ->
            val firstRank = if (first.name.startsWith(query, ignoreCase = true)) 0 else 1
            val secondRank = if (second.name.startsWith(query, ignoreCase = true)) 0 else 1
            // Prefix matches (rank 0) sort before other matches; ties fall back to
            // case-insensitive name order, so "Lost" with query "lo" precedes "Hello".
            compareValues(firstRank, secondRank).takeIf { it != 0 }
                ?: compareValues(first.name.lowercase(), second.name.lowercase())
        }.toList()
}

@Composable
fun SeriesPosterCard(
    series: XtreamSeries,
    favourite: Boolean,
    watched: Boolean,
    onToggleFavourite: () -> Unit,
    onClick: () -> Unit,
) {
    // The watchlist controller may be absent, in which case no watchlist entry is passed.
    val watchlistController = LocalBelvaLinWatchlist.current
    val watchlistEntry = watchlistController?.series(series)
    BelvaLinPosterCard(
        title = series.name,
        subtitle =
            listOfNotNull(
                series.releaseDate
                    ?.take(4)
                    ?.takeIf { it.length == 4 && it.all(Char::isDigit) },
                series.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
            ).joinToString("  ·  "),
        imageUrl = series.coverUrl,
        favourite = favourite,
        watched = watched,
        onClick = onClick,
        onToggleFavourite = onToggleFavourite,
        key = "series:${series.id}",
        watchlistEntry = watchlistEntry,
    )
}

@Composable
private fun SeriesCategoryItem(
    category: XtreamCategory,
    selected: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
) {
    BelvaLinCategoryRow(
        title = category.name,
        selected = selected,
        onClick = onClick,
        focusRequester = focusRequester,
    )
}

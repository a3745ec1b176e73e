package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import uk.co.belvalin.data.iptv.IptvSearchResults
import uk.co.belvalin.data.iptv.BelvaLinSearchCandidate
import uk.co.belvalin.data.iptv.BelvaLinSearchKind
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerMediaKind
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.groupBelvaLinSearchCandidates

// Builds the combined search results from live TV, movies, series and media server items
// and passes them to the focus region that displays them.
@Composable
private fun AllSourcesSearchResultsGrid(
    results: IptvSearchResults,
    serverResults: List<MediaServerMediaItem>,
    serverSession: MediaServerSession?,
    filter: IptvSearchFilter,
    query: String,
    partialFailureMessage: String?,
    searching: Boolean,
    onOpenLiveTv: (XtreamStream, List<XtreamStream>) -> Unit,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit,
    onOpenServerItem: (MediaServerMediaItem) -> Unit
) {
    val watchlistController = LocalBelvaLinWatchlist.current
    val allResults = buildList {
        if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.LIVE_TV) {
            results.liveTv.forEach { stream ->
                add(BelvaLinUnifiedResult(BelvaLinSearchCandidate("iptv:live:${stream.id}", "IPTV", stream.name, null, BelvaLinSearchKind.LIVE), "IPTV · Live TV", stream.iconUrl, null, remember(stream, results, onOpenLiveTv) { { onOpenLiveTv(stream, results.liveTv) } }, focusable = true))
            }
        }
        if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.MOVIES) {
            results.movies.forEach { movie ->
                add(BelvaLinUnifiedResult(BelvaLinSearchCandidate("iptv:movie:${movie.id}", "IPTV", movie.name, movie.year, BelvaLinSearchKind.MOVIE), listOfNotNull("IPTV", "Movie", movie.year).joinToString(" · "), movie.posterUrl, watchlistController?.movie(movie), remember(movie, onOpenMovie) { { onOpenMovie(movie) } }))
            }
        }
        if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.SERIES) {
            results.series.forEach { series ->
                val year = series.releaseDate?.take(4)
                add(BelvaLinUnifiedResult(BelvaLinSearchCandidate("iptv:series:${series.id}", "IPTV", series.name, year, BelvaLinSearchKind.SERIES), listOfNotNull("IPTV", "Series", year).joinToString(" · "), series.coverUrl, watchlistController?.series(series), remember(series, onOpenSeries) { { onOpenSeries(series) } }))
            }
        }
        serverResults.forEach { item ->
            when (filter) {
                IptvSearchFilter.ALL -> Unit
                // Server items never map to live TV, so this filter drops all of them.
                IptvSearchFilter.LIVE_TV -> return@forEach
                IptvSearchFilter.MOVIES -> if (item.kind != MediaServerMediaKind.MOVIE) return@forEach
                IptvSearchFilter.SERIES -> if (item.kind != MediaServerMediaKind.SERIES) return@forEach
            }
            // Any server kind other than movie or series is shown as VIDEO.
            val kind = when (item.kind) {
                MediaServerMediaKind.MOVIE -> BelvaLinSearchKind.MOVIE
                MediaServerMediaKind.SERIES -> BelvaLinSearchKind.SERIES
                else -> BelvaLinSearchKind.VIDEO
            }
            val sourceName = serverSession?.provider?.displayName ?: "Media Server"
            // The label uses the kind name in title case, e.g. MOVIE gives "Movie". Without a
            // session there is no image URL.
            add(BelvaLinUnifiedResult(BelvaLinSearchCandidate("server:${item.id}", sourceName, item.name, item.productionYear?.toString(), kind), listOfNotNull(sourceName, kind.name.lowercase().replaceFirstChar { char -> char.uppercase() }, item.productionYear?.toString()).joinToString(" · "), serverSession?.let { session -> MediaServerClient.buildImageUrl(session, item.id, "Primary", item.primaryImageTag) }, watchlistController?.server(item), remember(item, onOpenServerItem) { { onOpenServerItem(item) } }))
        }
    }
    // Regrouping runs only when the candidate list changes; candidates are compared by equality,
    // so an equal list on recomposition reuses the previous grouping.
    val groupings = remember(allResults.map { it.candidate }) { groupBelvaLinSearchCandidates(allResults.map { item -> item.candidate }) }
    // Keys carry a source prefix, so IPTV and server items with the same id stay apart. If one key
    // appears twice, the later item wins, and the spoken total counts distinct keys.
    val itemsByKey = allResults.associateBy { it.candidate.key }
    // Combined spoken summary; announced once when the filtered results arrive.
    val searchMessage = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    BelvaLinFocusRegion("all-search-results") {
        // The message only changes once searching ends; while a search runs, the previous message
        // stays.
        if (!searching) {
            searchMessage.value = when {
                itemsByKey.isEmpty() -> "No results for $query" to false
                else -> BelvaLinSpeechFormatter.format(BelvaLinSpeechPattern.SEARCH_RESULTS, "total" to itemsByKey.size.toString(), "query" to query) to true
            }
        }
        Column {
            searchMessage.value?.let { message ->
                LaunchedEffect(query) { announcePolite(message.first) }
                // The hidden live region is only added when there are results.
                if (message.second) HiddenLiveRegionText(message.first)
            }
            if (partialFailureMessage != null) {
                MessageRow("Showing available results; $partialFailureMessage.", ScreenAccentAmber)
            }
            when {
                itemsByKey.isEmpty() -> Text("No results for \"$query\"", color = quietText, modifier = Modifier.padding(64.dp))
                else -> FoxtrapServerGroupedSearchResults(
                    groupings = groupings,
                    itemsByKey = itemsByKey,
                    watchlistResolverFor = { candidate ->
                        watchlistController?.hub(candidate)
                    },
                    movieStyle = false,
                    hasMore = searching,
                    onLoadMore = {}
                )
            }
        }
    }
}

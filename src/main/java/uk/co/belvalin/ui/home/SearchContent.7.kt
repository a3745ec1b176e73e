package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import uk.co.belvalin.data.iptv.IptvSearchResults
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamStream

// The search message and the IPTV and media server search result grids, each grid wrapped in a focus region.
@Composable
private fun SearchMessage(title: String, message: String) {
    // The message kind is derived from the title text, so rewording a title can also change which
    // kind is shown.
    BelvaLinContentStateMessage(title = title, message = message, kind = belvaLinStateKindForTitle(title))
}

@Composable
private fun IptvSearchResultsGrid(
    results: IptvSearchResults,
    filter: IptvSearchFilter,
    query: String,
    onOpenLiveTv: (XtreamStream, List<XtreamStream>) -> Unit,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit
) {
    // The region key is "iptv-results", different from the media server grid's "server-results",
    // so the two result grids never share a focus-region key.
    BelvaLinFocusRegion(key = "iptv-results") {
        IptvSearchResultsGridFocusContent(
            results = results,
            filter = filter,
            query = query,
            onOpenLiveTv = onOpenLiveTv,
            onOpenMovie = onOpenMovie,
            onOpenSeries = onOpenSeries
        )
    }
}

@Composable
private fun MediaServerSearchResultsGrid(
    session: MediaServerSession,
    items: List<MediaServerMediaItem>,
    filter: MediaServerSearchFilter,
    query: String,
    onOpenItem: (MediaServerMediaItem) -> Unit
) {
    // Keep this key different from "iptv-results".
    BelvaLinFocusRegion(key = "server-results") {
        MediaServerSearchResultsGridFocusContent(
            session = session,
            items = items,
            filter = filter,
            query = query,
            onOpenItem = onOpenItem
        )
    }
}

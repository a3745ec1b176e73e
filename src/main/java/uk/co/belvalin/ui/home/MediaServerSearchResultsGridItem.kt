/*
 * Draws one grid cell for a media-server search result. It builds a poster URL from the session, a
 * subtitle from the item's kind and watchlist state, then hands them to SearchResultCard.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerMediaKind
import uk.co.belvalin.data.iptv.MediaServerSession

@Composable
internal fun LazyGridItemScope.MediaServerSearchResultsGridItem(
    items: List<MediaServerMediaItem>,
    index: Int,
    session: MediaServerSession?,
    onOpenItem: (MediaServerMediaItem) -> Unit,
) {
    val item = items[index]
    // Without a session, imageUrl stays null. Otherwise the primary image is requested by the
    // item's image tag, capped at 600 wide.
    val imageUrl = session?.let { currentSession ->
        MediaServerClient.buildImageUrl(currentSession, item.id, "Primary", item.primaryImageTag, maxWidth = 600)
    }
    // A SERIES item from 2010 gives "Show  •  2010". OTHER is always "Media", even when a year is
    // present.
    val subtitle = when (item.kind) {
        MediaServerMediaKind.MOVIE -> listOfNotNull("Movie", item.productionYear?.toString()).joinToString("  •  ")
        MediaServerMediaKind.SERIES -> listOfNotNull("Show", item.productionYear?.toString()).joinToString("  •  ")
        MediaServerMediaKind.VIDEO -> listOfNotNull("Video", item.productionYear?.toString()).joinToString("  •  ")
        MediaServerMediaKind.OTHER -> "Media"
    }
    val watchlistEntry: BelvaLinWatchlistEntry? = LocalBelvaLinWatchlist.current?.server(item)
    // The watchlist key is the item id with a "server:" prefix, so id "abc" becomes "server:abc".
    SearchResultCard(
        title = item.name,
        subtitle = subtitle,
        imageUrl = imageUrl,
        isWideCard = false,
        onClick = { onOpenItem(item) },
        watchlistKey = "server:" + item.id,
        watchlistEntry = watchlistEntry,
    )
}

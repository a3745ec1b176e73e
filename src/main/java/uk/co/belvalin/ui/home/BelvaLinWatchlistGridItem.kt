/*
 * Renders one watchlist entry as a poster card and serves as a lazy grid's item content, called
 * with the cell index. Each call derives availability, a status line and artwork from the IPTV
 * catalogue or media server session, then builds the card's open handler and context actions. The
 * shared error, opening and unavailable state holders go to the open handlers unread.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry
import uk.co.belvalin.data.iptv.BelvaLinWatchlistKind
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries

private class BelvaLinWatchlistGridItem(
    private val items: List<BelvaLinWatchlistEntry>,
    private val current: WatchlistCatalogue?,
    private val server: MediaServerSession?,
    private val openError: MutableState<String?>,
    private val state: BelvaLinWatchlistController,
    private val unavailable: MutableState<BelvaLinWatchlistEntry?>,
    private val onMovie: (XtreamMovie) -> Unit,
    private val onSeries: (XtreamSeries) -> Unit,
    private val opening: MutableState<BelvaLinWatchlistEntry?>,
    private val onAccounts: (() -> Unit)?,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        gridScope: LazyGridItemScope,
        i: Int,
    ) {
        val entry = items[i]
        val available = current.isAvailable(server, state, entry)
        // Checks run in order, so a disconnected source wins; an IPTV entry with no catalogue yet
        // reads as loading even if unavailable.
        val supporting = when {
            !state.isConnected(entry) -> "Reconnect source"
            entry.kind.isIptv && current == null -> "Loading source…"
            !available -> "Unavailable"
            else -> entry.year
        }
        // IPTV artwork comes from the catalogue by mediaId and stays null until it loads; other
        // kinds build a server image URL only while connected.
        val artworkUrl = when (entry.kind) {
            BelvaLinWatchlistKind.IPTV_MOVIE -> current?.movies?.get(entry.mediaId)?.posterUrl
            BelvaLinWatchlistKind.IPTV_SERIES -> current?.series?.get(entry.mediaId)?.coverUrl
            else -> server
                ?.takeIf { state.isConnected(entry) }
                ?.let { MediaServerClient.buildImageUrl(it, entry.mediaId) }
        }
        val actions = buildList {
            // Keyed on every input, so the handler is rebuilt when any changes and reused
            // otherwise.
            val step = remember(current, server, state, onMovie, onSeries, openError, unavailable, opening, entry) {
                WatchlistActionOpen(entry, current, onMovie, onSeries, openError, server, state, unavailable, opening)
            }
            add(BelvaLinContextAction("open", "Open details", available, onClick = step))
            // Added only for a disconnected source when a callback was supplied.
            if (!state.isConnected(entry) && onAccounts != null) add(BelvaLinContextAction("accounts", "Open Accounts", onClick = onAccounts))
            state.action(entry)?.let { add(it) }
        }
        val openDetails = remember(current, server, state, onMovie, onSeries, openError, unavailable, opening, entry) {
            WatchlistEntryOpen(entry, current, onMovie, onSeries, openError, server, state, unavailable, opening)
        }
        BelvaLinPosterCard(
            title = entry.title,
            imageUrl = artworkUrl,
            onClick = openDetails,
            subtitle = listOfNotNull(entry.sourceName, supporting).joinToString(" · "),
            actions = actions,
            key = entry.key,
        )
    }
}

/*
 * Holds one watchlist entry and its screen state as a no-argument function object for use as a
 * click handler. Calling it delegates to openEntry.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries

internal class WatchlistEntryOpen(
    private val entry: BelvaLinWatchlistEntry,
    private val current: WatchlistCatalogue?,
    private val onMovie: (XtreamMovie) -> Unit,
    private val onSeries: (XtreamSeries) -> Unit,
    private val openError: MutableState<String?>,
    private val server: MediaServerSession?,
    private val controller: BelvaLinWatchlistController,
    private val unavailable: MutableState<BelvaLinWatchlistEntry?>,
    private val opening: MutableState<BelvaLinWatchlistEntry?>,
) : () -> Unit {
    override fun invoke() {
        // Each MutableState is turned into a setter lambda that openEntry writes into. current and
        // server are captured when the object is built.
        openEntry(current, onMovie, onSeries, { openError.value = it }, server, controller, { unavailable.value = it }, { opening.value = it }, entry)
    }
}

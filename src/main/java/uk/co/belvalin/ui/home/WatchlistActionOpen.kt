/*
 * Bundles one watchlist entry with the screen state it needs into a no-argument function object,
 * so it can serve as a click handler. Invoking it forwards everything to openEntry.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries

internal class WatchlistActionOpen(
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
        // Each MutableState becomes a setter lambda, so openEntry reports its outcome by writing
        // Compose state. current and server are fixed at construction, so a newer catalogue needs
        // a new instance.
        openEntry(current, onMovie, onSeries, { openError.value = it }, server, controller, { unavailable.value = it }, { opening.value = it }, entry)
    }
}

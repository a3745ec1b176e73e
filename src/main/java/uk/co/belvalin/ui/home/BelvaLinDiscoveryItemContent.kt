/*
 * Renders one cell of a discovery grid as a poster card followed by a short reason line, and wires
 * the card's tap and context menu to callbacks supplied by the class. The grid calls invoke once
 * per index. Tapping the card and choosing "Open details" both pass the item and the three
 * type-specific open callbacks to a handler. "More like this" and "Not for me" share the store,
 * the watchlist, the busy flag and the message state through their handlers. Both are disabled
 * while busy is true.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryItem
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryStore
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries

internal class BelvaLinDiscoveryItemContent(
    private val items: List<BelvaLinDiscoveryItem>,
    private val onMovie: (XtreamMovie) -> Unit,
    private val onSeries: (XtreamSeries) -> Unit,
    private val onServer: (MediaServerMediaItem) -> Unit,
    private val watchlist: BelvaLinWatchlistController,
    private val coroutineScope: CoroutineScope,
    private val store: BelvaLinDiscoveryStore,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke(gridScope: LazyGridItemScope, index: Int) {
        // Index must lie within items, or the list access throws.
        val item = items[index]
        val candidate = item.pick.candidate
        val entry = candidate.entry
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Subtitle joins only non-null parts. Source "Live" with year 2020 gives "Live ·
            // 2020", and a null source gives just "2020".
            BelvaLinPosterCard(
                title = entry.title,
                imageUrl = item.imageUrl,
                subtitle = listOfNotNull(entry.sourceName, entry.year).joinToString(" · "),
                key = entry.key,
                actions = buildList {
                    // Remember keys rebuild a handler only when a callback or the item changes.
                    add(BelvaLinContextAction("details", "Open details", onClick = remember(onMovie, onSeries, onServer, item) { OpenDiscoveryItem(item, onMovie, onSeries, onServer) }))
                    // Watchlist entry is added only when the controller returns an action for this
                    // entry.
                    watchlist.action(entry)?.let(::add)
                    // Reading busy.value here makes the cell recompose and re-enable the action
                    // when the flag flips. The handlers get busy and message as state holders, so
                    // those are not remember keys.
                    add(BelvaLinContextAction("more-like", "More like this", enabled = !busy.value, onClick = remember(coroutineScope, store, watchlist, entry) { ChooseEntryTrue(entry, coroutineScope, busy, store, watchlist, message) }))
                    add(
                        BelvaLinContextAction(
                            id = "hide", label = "Not for me", enabled = !busy.value,
                            onClick = remember(coroutineScope, store, watchlist, entry) { ChooseEntryFalse(entry, coroutineScope, busy, store, watchlist, message) },
                        ),
                    )
                },
                onClick = remember(onMovie, onSeries, onServer, item) { OpenDiscoveryItemAlt(item, onMovie, onSeries, onServer) },
            )
            Spacer(Modifier.height(4.dp))
            // Reason text is capped at two lines and ends with an ellipsis when longer.
            Text(item.pick.reason, color = secondaryText, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

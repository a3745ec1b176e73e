/*
 * Renders one search group as a grid card by looking up the group's member keys in byKey. A group
 * with one member opens that result directly and shows its subtitle and watchlist entry. A larger
 * group instead writes its key into the shared selection state, through OpenGroupAction or
 * SelectGroupAction.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import uk.co.belvalin.data.iptv.BelvaLinSearchGroup

internal class AllSourcesGridItem(
    private val items: List<BelvaLinSearchGroup>,
    private val byKey: Map<String, BelvaLinUnifiedResult>,
    private val selection: MutableState<Pair<String, Boolean>?>,
    private val watchlist: BelvaLinWatchlistController?,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val group = items[index]
        // Keys missing from byKey are dropped, so if none resolve, first() throws
        // NoSuchElementException.
        val members = group.members.mapNotNull(byKey::get)
        val first = members.first()
        // Keyed on members, first and group, so the action is rebuilt only when one of them
        // changes.
        val open = remember(members, first, group) { OpenGroupAction(members, first, group, selection) }
        SearchResultCard(
            title = first.candidate.title,
            subtitle = when {
                members.size == 1 -> first.subtitle
                else -> "${members.size} options · ${members.map { it.candidate.sourceName }.distinct().joinToString(" + ")} · ${first.candidate.year.orEmpty()}"
            },
            imageUrl = first.imageUrl,
            isWideCard = first.imageFit,
            onClick = open,
            watchlistKey = group.key,
            watchlistEntry = if (members.size == 1) first.watchlistEntry else null,
            contextActions = when {
                members.size == 1 -> emptyList()
                else -> buildList {
                    add(BelvaLinContextAction("sources", "Choose source", onClick = open))
                    // Offered only with a controller and at least one member entry, and disabled
                    // until watchlist.ready.
                    if (watchlist != null && members.any { it.watchlistEntry != null }) add(
                        BelvaLinContextAction(
                            "watchlist",
                            "Watchlist options",
                            enabled = watchlist.ready,
                            onClick = remember(group) { SelectGroupAction(group, selection) },
                        ),
                    )
                }
            },
        )
    }
}

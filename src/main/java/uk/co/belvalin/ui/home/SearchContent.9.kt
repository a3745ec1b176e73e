package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.BelvaLinSearchGroup

// This part of the search content file holds the all-sources results grid content.
// It relies on these members declared elsewhere:
// @Composable private fun SearchResultsHeader(i: Int, s: String)
// @Composable private fun SearchMessage(s: String, s1: String)
// private fun allSourcesSearchPair(state: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>?

@Composable
private fun AllSourcesSearchResultsGridContent(
    groups: List<BelvaLinSearchGroup>,
    status: String,
    sourceActivity: String?,
    searchingRemaining: Boolean,
    localByUnifiedKey: Map<String, BelvaLinUnifiedResult>,
    watchlist: BelvaLinWatchlistController?,
    searchPairState: MutableState<Pair<String, Boolean>?>
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // The count is the number of groups, not of versions within them.
        SearchResultsHeader(groups.size, status)
        // With no source activity, its spacer is skipped too.
        sourceActivity?.let {
            Spacer(modifier = Modifier.height(7.dp))
            Text(it, color = secondaryTextBright, fontSize = 11.sp, maxLines = 2)
        }
        Spacer(modifier = Modifier.height(8.dp))
        when {
            // This check must come before the plain empty case, so a search that is still running
            // shows loading rather than "No matching results".
            groups.isEmpty() && searchingRemaining -> {
                BelvaLinDeferredSectionLoading("Searching remaining source…")
            }
            groups.isEmpty() -> {
                SearchMessage("No matching results", "Try another title or content type.")
            }
            else -> {
                // weight(1f) gives the grid the height left below the header, so it scrolls inside
                // that space.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(218.dp),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .testTag("all-search-grid"),
                    contentPadding = PaddingValues(5.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Group keys identify grid items, so they must be unique within groups. A
                    // duplicate key makes the lazy grid throw.
                    items(
                        count = groups.size,
                        key = { groups[it].key }
                    ) { index ->
                        AllSourcesSearchResultItem(groups, localByUnifiedKey, searchPairState, watchlist, index)
                    }
                }
            }
        }
        // A selected group opens a menu listing its versions, either to watch or to add to the watchlist.
        allSourcesSearchPair(searchPairState)?.let { (groupKey, isWatchlist) ->
            val options =
                groups.firstOrNull { it.key == groupKey }
                    ?.members.orEmpty()
                    .mapNotNull { localByUnifiedKey[it] }
            // The menu shows only when at least one member of the selected group resolves in
            // localByUnifiedKey. If the group is missing from the current results, nothing shows,
            // but the selection stays set.
            if (options.isNotEmpty()) {
                BelvaLinContextMenu(
                    title = options.first().candidate.title,
                    description = if (isWatchlist) "Choose a version for your watchlist" else "Choose where to watch",
                    onDismiss = {
                        setAllSourcesSearchPair(searchPairState, null)
                    },
                    actions =
                        options.mapNotNull { option ->
                            if (isWatchlist) {
                                // Without a watchlist controller, or when it returns no action for
                                // an entry, that version is dropped from the menu. The copy takes
                                // the candidate key so each version's action stays distinct.
                                watchlist?.action(option.watchlistEntry)?.copy(
                                    id = option.candidate.key,
                                    label = "${watchlist.action(option.watchlistEntry)?.label.orEmpty()} · ${option.candidate.sourceName} · ${option.candidate.title}"
                                )
                            } else {
                                BelvaLinContextAction(
                                    id = option.candidate.key,
                                label = "${option.candidate.sourceName} · ${option.candidate.title}",
                                    onClick = option.onOpen
                                )
                            }
                        }
                )
            }
        }
    }
}

private fun setAllSourcesSearchPair(searchPairState: MutableState<Pair<String, Boolean>?>, pair: Pair<String, Boolean>?) {
    searchPairState.value = pair
}

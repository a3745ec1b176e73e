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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import uk.co.belvalin.data.iptv.IptvSearchResults
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * The initial text is trimmed, just as submitted text is, so stored queries never carry leading or
 * trailing spaces.
 */
private fun createSearchTextState(initial: String): MutableState<String> =
    mutableStateOf(initial.trim())

private fun MutableState<String>.readSearchQuery(): String = value

private var MutableState<String>.searchText: String
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * MutableIntState exposes the same number as intValue and value, so the getter and setter act on
 * one value.
 */
private var MutableIntState.searchCount: Int
    get() = intValue
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.isOpen: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.isExpanded: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.isFocused: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.pendingQuery: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.submittedQuery: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<IptvSearchResults>.iptvResults: IptvSearchResults
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<List<MediaServerMediaItem>>.mediaServerResults: List<MediaServerMediaItem>
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<IptvSearchFilter>.selectedIptvFilter: IptvSearchFilter
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Each new filter state starts at ALL, so every category shows until a narrower filter is chosen.
 */
private fun createIptvFilterState(): MutableState<IptvSearchFilter> =
    mutableStateOf(IptvSearchFilter.ALL)

private var MutableState<MediaServerSearchFilter>.selectedMediaServerFilter:
    MediaServerSearchFilter
    get() = value
    set(newValue) {
        value = newValue
    }

private fun createMediaServerFilterState(): MutableState<MediaServerSearchFilter> =
    mutableStateOf(MediaServerSearchFilter.ALL)

// Stores the trimmed query and bumps the search counter; returns the counter value before the bump.
private fun MutableState<String>.submitSearchQuery(
    rawQuery: String,
    searchCount: MutableIntState
): Int {
    searchText = rawQuery.trim()
    // The counter rises even when the trimmed text matches the last search, so resubmitting the
    // same query still changes the count. For example, a count of 3 returns 3 and leaves 4.
    val previousCount = searchCount.searchCount
    searchCount.searchCount = previousCount + 1
    return previousCount
}

/**
 * Pressing down from any source tab moves focus to the given requester.
 */
private fun tabAllFocusDown(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.down = searchFocusRequester
}

private fun tabAllSelect(select: (BelvaLinSearchSource) -> Unit) =
    select(BelvaLinSearchSource.ALL)

private fun tabIptvFocusDown(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.down = searchFocusRequester
}

private fun tabIptvSelect(select: (BelvaLinSearchSource) -> Unit) =
    select(BelvaLinSearchSource.IPTV)

private fun tabMediaServerFocusDown(
    searchFocusRequester: FocusRequester,
    properties: FocusProperties
) {
    properties.down = searchFocusRequester
}

private fun tabMediaServerSelect(select: (BelvaLinSearchSource) -> Unit) =
    select(BelvaLinSearchSource.MEDIA_SERVER)

/**
 * Sends horizontal focus to the given requester instead of the default neighbour.
 */
private fun searchFieldFocusRight(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.right = searchFocusRequester
}

private fun searchFieldRightAction(action: () -> Unit) = action()

private fun searchFieldFocusLeft(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.left = searchFocusRequester
}

private fun searchFieldLeftAction(action: () -> Unit) = action()

/**
 * Pressing up from any IPTV filter chip moves focus back to the given requester.
 */
private fun filterAllFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun filterAllSelect(selectedIptvFilter: MutableState<IptvSearchFilter>) {
    selectedIptvFilter.selectedIptvFilter = IptvSearchFilter.ALL
}

private fun filterLiveTvFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun filterLiveTvSelect(selectedIptvFilter: MutableState<IptvSearchFilter>) {
    selectedIptvFilter.selectedIptvFilter = IptvSearchFilter.LIVE_TV
}

private fun filterMoviesFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun filterMoviesSelect(selectedIptvFilter: MutableState<IptvSearchFilter>) {
    selectedIptvFilter.selectedIptvFilter = IptvSearchFilter.MOVIES
}

private fun filterSeriesFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun filterSeriesSelect(selectedIptvFilter: MutableState<IptvSearchFilter>) {
    selectedIptvFilter.selectedIptvFilter = IptvSearchFilter.SERIES
}

/**
 * Pressing up from any media server filter chip moves focus back to the given requester.
 */
private fun mediaAllFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun mediaAllSelect(selectedMediaServerFilter: MutableState<MediaServerSearchFilter>) {
    selectedMediaServerFilter.selectedMediaServerFilter = MediaServerSearchFilter.ALL
}

private fun mediaVideosFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun mediaVideosSelect(selectedMediaServerFilter: MutableState<MediaServerSearchFilter>) {
    selectedMediaServerFilter.selectedMediaServerFilter = MediaServerSearchFilter.VIDEOS
}

private fun mediaMoviesFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun mediaMoviesSelect(selectedMediaServerFilter: MutableState<MediaServerSearchFilter>) {
    selectedMediaServerFilter.selectedMediaServerFilter = MediaServerSearchFilter.MOVIES
}

private fun mediaShowsFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun mediaShowsSelect(selectedMediaServerFilter: MutableState<MediaServerSearchFilter>) {
    selectedMediaServerFilter.selectedMediaServerFilter = MediaServerSearchFilter.SHOWS
}

@Composable
private fun IptvSearchResultsGridFocusContent(
    results: IptvSearchResults,
    filter: IptvSearchFilter,
    query: String,
    onOpenLiveTv: (stream: XtreamStream, context: List<XtreamStream>) -> Unit,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit
) {
    // Recomputed only when results or filter change, not query. Items always come in the order
    // live TV, then movies, then series, and ALL keeps all three.
    val displayItems = remember(results, filter) {
        buildList {
            if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.LIVE_TV) {
                results.liveTv.forEach { add(SearchDisplayItem.LiveTv(it)) }
            }
            if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.MOVIES) {
                results.movies.forEach { add(SearchDisplayItem.Movie(it)) }
            }
            if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.SERIES) {
                results.series.forEach { add(SearchDisplayItem.Series(it)) }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // The count is for the filtered items, not the total across all IPTV categories.
        SearchResultsHeader(
            count = displayItems.size,
            query = query
        )
        Spacer(modifier = Modifier.height(8.dp))

        // This also shows when the selected filter hides every category that has matches, even
        // though other filters would show results.
        if (displayItems.isEmpty()) {
            SearchMessage(
                title = "No IPTV results",
                message = "No matching content was found for \"$query\"."
            )
        } else {
            // With Adaptive(218dp) and 8dp spacing, the column count is (width + 8) / 226, rounded
            // down and at least 1. A 900dp grid loses 10dp to side padding, giving 898 / 226 = 3
            // columns of about 291dp each.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 218.dp),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(
                    start = 5.dp,
                    top = 6.dp,
                    end = 5.dp,
                    bottom = 8.dp
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The full results are passed as well as the filtered items.
                resultsGridContent(
                    items = displayItems,
                    onOpenLiveTv = onOpenLiveTv,
                    results = results,
                    onOpenMovie = onOpenMovie,
                    onOpenSeries = onOpenSeries
                )
            }
        }
    }
}

package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackEntry
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackStore
import uk.co.belvalin.data.iptv.BelvaLinWatchedStore
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSeriesDetails
import uk.co.belvalin.data.iptv.XtreamSession

private fun getCategoryPreferences(
    categoryPreferences: MutableState<BelvaLinIptvCategoryPreferences>,
): BelvaLinIptvCategoryPreferences = categoryPreferences.value

private fun getFavourites(favouritesState: MutableState<List<FavouriteSeries>>): List<FavouriteSeries> =
    favouritesState.value

fun getTabIndex(tabIndexState: MutableIntState): Int = tabIndexState.intValue

private fun getEpisode(episodeState: MutableState<XtreamEpisode?>): XtreamEpisode? = episodeState.value

private fun getPositionMs(positionState: MutableState<Long>): Long = positionState.value

private fun setPositionMs(positionState: MutableState<Long>, value: Long) {
    positionState.value = value
}

fun getPlaybackEntries(
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
): Map<String, BelvaLinSeriesPlaybackEntry> = playbackEntriesState.value

fun getEpisodeIndex(episodeIndexState: MutableIntState): Int = episodeIndexState.intValue

private fun getCategories(categoriesState: MutableState<List<XtreamCategory>>): List<XtreamCategory> =
    categoriesState.value

fun getSelectedCategory(selectedCategoryState: MutableState<XtreamCategory?>): XtreamCategory? =
    selectedCategoryState.value

private fun getSeriesList(seriesListState: MutableState<List<XtreamSeries>>): List<XtreamSeries> =
    seriesListState.value

private fun getSearchQuery(searchQueryState: MutableState<String>): String = searchQueryState.value

private fun getFilteredSeries(filteredSeriesState: MutableState<List<XtreamSeries>>): List<XtreamSeries> =
    filteredSeriesState.value

private fun isSearchActive(searchActiveState: MutableState<Boolean>): Boolean = searchActiveState.value

private fun setSearchActive(searchActiveState: MutableState<Boolean>, value: Boolean) {
    searchActiveState.value = value
}

private fun getSearchText(searchTextState: MutableState<String>): String = searchTextState.value

/**
 * Each call makes a new holder starting at the default sort; callers must remember it to keep the
 * choice across recompositions.
 */
fun newSortState(): MutableState<BelvaLinCatalogueSort> = mutableStateOf(BelvaLinCatalogueSort.DEFAULT)

private fun getSortOrder(sortState: MutableState<BelvaLinCatalogueSort>): BelvaLinCatalogueSort = sortState.value

/**
 * Starts unfiltered, with every series shown until a filter is chosen.
 */
fun newFilterState(): MutableState<BelvaLinCatalogueFilter> =
    mutableStateOf(BelvaLinCatalogueFilter.ALL)

private fun getFilter(filterState: MutableState<BelvaLinCatalogueFilter>): BelvaLinCatalogueFilter = filterState.value

private fun isSortMenuOpen(sortMenuOpenState: MutableState<Boolean>): Boolean = sortMenuOpenState.value

private fun setSortMenuOpen(sortMenuOpenState: MutableState<Boolean>, value: Boolean) {
    sortMenuOpenState.value = value
}

private fun isFilterMenuOpen(filterMenuOpenState: MutableState<Boolean>): Boolean = filterMenuOpenState.value

private fun setFilterMenuOpen(filterMenuOpenState: MutableState<Boolean>, value: Boolean) {
    filterMenuOpenState.value = value
}

private fun getHiddenIds(hiddenIdsState: MutableState<Set<String>>): Set<String> = hiddenIdsState.value

fun getWatchedIds(watchedIdsState: MutableState<Set<String>>): Set<String> = watchedIdsState.value

private fun getRequestedId(requestedIdState: MutableState<String?>): String? = requestedIdState.value

private fun getSelectedSeries(selectedSeriesState: MutableState<XtreamSeries?>): XtreamSeries? =
    selectedSeriesState.value

private fun getSeriesDetails(seriesDetailsState: MutableState<XtreamSeriesDetails?>): XtreamSeriesDetails? =
    seriesDetailsState.value

private fun getSelectedSeason(selectedSeasonState: MutableIntState): Int = selectedSeasonState.intValue

private fun isPlaying(isPlayingState: MutableState<Boolean>): Boolean = isPlayingState.value

private fun setPlaying(isPlayingState: MutableState<Boolean>, value: Boolean) {
    isPlayingState.value = value
}

private fun isLoading(isLoadingState: MutableState<Boolean>): Boolean = isLoadingState.value

private fun setLoading(isLoadingState: MutableState<Boolean>, value: Boolean) {
    isLoadingState.value = value
}

private fun isDetailsOpen(isDetailsOpenState: MutableState<Boolean>): Boolean = isDetailsOpenState.value

private fun setDetailsOpen(isDetailsOpenState: MutableState<Boolean>, value: Boolean) {
    isDetailsOpenState.value = value
}

private fun isTrailerMuted(isTrailerMutedState: MutableState<Boolean>): Boolean = isTrailerMutedState.value

private fun setTrailerMuted(isTrailerMutedState: MutableState<Boolean>, value: Boolean) {
    isTrailerMutedState.value = value
}

private fun isEpisodeListOpen(isEpisodeListOpenState: MutableState<Boolean>): Boolean =
    isEpisodeListOpenState.value

private fun setEpisodeListOpen(isEpisodeListOpenState: MutableState<Boolean>, value: Boolean) {
    isEpisodeListOpenState.value = value
}

private fun getPendingId(pendingIdState: MutableState<String?>): String? = pendingIdState.value

private fun getPendingUrl(pendingUrlState: MutableState<String?>): String? = pendingUrlState.value

private fun getPendingTitle(pendingTitleState: MutableState<String?>): String? = pendingTitleState.value

private fun isLeaveRequested(isLeaveRequestedState: MutableState<Boolean>): Boolean = isLeaveRequestedState.value

private fun setLeaveRequested(isLeaveRequestedState: MutableState<Boolean>, value: Boolean) {
    isLeaveRequestedState.value = value
}

private fun isPendingLeave(isPendingLeaveState: MutableState<Boolean>): Boolean = isPendingLeaveState.value

private fun setPendingLeave(isPendingLeaveState: MutableState<Boolean>, value: Boolean) {
    isPendingLeaveState.value = value
}

// Resets the series details state; if leaving was requested, also goes back to the tab.
private fun leaveRequestedDetails(
    onBackToTab: (() -> Unit)?,
    selectedSeriesState: MutableState<XtreamSeries?>,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    selectedSeasonState: MutableIntState,
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    requestedIdState: MutableState<String?>,
    pendingTitleState: MutableState<String?>,
    isLeaveRequestedState: MutableState<Boolean>,
) {
    selectedSeriesState.value = null
    seriesDetailsState.value = null
    // -1 marks "no season chosen", so the next details screen starts without a season picked
    // instead of keeping the last index.
    selectedSeasonState.intValue = -1
    // Playback entries belong to the series being left. Clearing them here stops resume positions
    // from one series applying to episode ids looked up for the next.
    playbackEntriesState.value = emptyMap()
    requestedIdState.value = null
    pendingTitleState.value = null
    // Leaving is two-step: the details state is always reset, but the tab callback runs only when
    // a leave was asked for. The flag is cleared before the callback, so if the callback triggers
    // this path again, it will not navigate twice.
    if (isLeaveRequestedState.value) {
        isLeaveRequestedState.value = false
        // A null callback still clears the flag, so the request is used up even when there is
        // nowhere to go back to.
        onBackToTab?.invoke()
    }
}

private fun filterSeriesList(
    seriesList: List<XtreamSeries>,
    favouriteIds: Set<String>,
    sortOrder: MutableState<BelvaLinCatalogueSort>,
    filter: MutableState<BelvaLinCatalogueFilter>,
    hiddenIds: MutableState<Set<String>>,
    watchedIds: MutableState<Set<String>>,
): List<XtreamSeries> {
    // The state values are read once here. The result is a snapshot and does not update if sort,
    // filter, hidden or watched ids change later.
    return applySeriesCatalogueTools(
        seriesList,
        sortOrder.value,
        filter.value,
        favouriteIds,
        hiddenIds.value,
        watchedIds.value,
    )
}

/**
 * Clearing sets the query to an empty string rather than null.
 */
fun clearSearch(searchQueryState: MutableState<String>) = setSearchQuery(searchQueryState, "")

/**
 * Back navigation uses the same reset as leaveDetailsAction. The tab callback still runs only if a
 * leave was asked for.
 */
fun leaveDetailsOnBack(
    onBackToTab: (() -> Unit)?,
    selectedSeriesState: MutableState<XtreamSeries?>,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    selectedSeasonState: MutableIntState,
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    requestedIdState: MutableState<String?>,
    pendingTitleState: MutableState<String?>,
    isLeaveRequestedState: MutableState<Boolean>,
) = leaveRequestedDetails(
    onBackToTab = onBackToTab,
    selectedSeriesState = selectedSeriesState,
    seriesDetailsState = seriesDetailsState,
    selectedSeasonState = selectedSeasonState,
    playbackEntriesState = playbackEntriesState,
    requestedIdState = requestedIdState,
    pendingTitleState = pendingTitleState,
    isLeaveRequestedState = isLeaveRequestedState,
)

fun selectSortOption(
    sortOptions: Array<BelvaLinCatalogueSort>,
    sortState: MutableState<BelvaLinCatalogueSort>,
    isSortMenuOpenState: MutableState<Boolean>,
    index: Int,
) {
    // The index must lie within sortOptions, or the array access throws before the menu is closed.
    setSortOrder(sortState, sortOptions[index])
    // The menu closes only after the new order is stored, so it shows the updated choice.
    setSortMenuOpen(isSortMenuOpenState, false)
}

fun closeSortMenu(isSortMenuOpenState: MutableState<Boolean>) = setSortMenuOpen(isSortMenuOpenState, false)

fun selectFilterOption(
    filterOptions: Array<BelvaLinCatalogueFilter>,
    filterState: MutableState<BelvaLinCatalogueFilter>,
    isFilterMenuOpenState: MutableState<Boolean>,
    index: Int,
) {
    // The index must lie within filterOptions, or the array access throws and the menu stays open.
    setFilter(filterState, filterOptions[index])
    setFilterMenuOpen(isFilterMenuOpenState, false)
}

fun closeFilterMenu(isFilterMenuOpenState: MutableState<Boolean>) =
    setFilterMenuOpen(isFilterMenuOpenState, false)

fun selectSeason(selectedSeasonState: MutableIntState, seasonIndex: Int) =
    setSelectedSeason(selectedSeasonState, seasonIndex)

fun playSelectedDetails(
    scope: CoroutineScope,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    resume: Boolean,
    playbackStore: BelvaLinSeriesPlaybackStore,
    session: XtreamSession,
    selectedSeries: XtreamSeries,
    watchedStore: BelvaLinWatchedStore,
    currentPositionMs: MutableState<Long>,
    selectedSeason: MutableIntState,
) {
    // Details are read once before launching. If they are cleared afterwards, for example by
    // leaving, the coroutine still plays from this snapshot. If none are loaded yet, nothing is
    // launched.
    val details = seriesDetailsState.value ?: return
    scope.launch {
        playDetailsAction(
            resume = resume,
            details = details,
            playbackStore = playbackStore,
            session = session,
            selectedSeries = selectedSeries,
            watchedStore = watchedStore,
            currentPositionMs = currentPositionMs,
            selectedSeason = selectedSeason,
        ).invoke()
    }
}

fun playEpisode(
    scope: CoroutineScope,
    playbackStore: BelvaLinSeriesPlaybackStore,
    session: XtreamSession,
    selectedSeries: XtreamSeries,
    episodePositionMs: MutableState<Long>,
    episodeIndex: MutableIntState,
    episode: XtreamEpisode,
) {
    // The action is built and run inside the coroutine, so store access happens off the caller's
    // frame in the given scope.
    scope.launch {
        playEpisodeAction(
            playbackStore = playbackStore,
            session = session,
            selectedSeries = selectedSeries,
            episodePositionMs = episodePositionMs,
            episodeIndex = episodeIndex,
            episode = episode,
        ).invoke()
    }
}

fun toggleFavourite(
    scope: CoroutineScope,
    favouriteStore: BelvaLinSeriesFavouriteStore,
    session: XtreamSession,
    selectedSeries: XtreamSeries,
    favouritesState: MutableState<List<FavouriteSeries>>,
    currentTabIndex: MutableIntState,
) {
    // The favourite is toggled asynchronously, so favouritesState updates after this returns, not
    // at once.
    scope.launch {
        toggleFavouriteAction(
            favouriteStore = favouriteStore,
            session = session,
            selectedSeries = selectedSeries,
            favouritesState = favouritesState,
            currentTabIndex = currentTabIndex,
        ).invoke()
    }
}

fun onEpisodeSelected(
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    episodePositionMsState: MutableState<Long>,
    episodeState: MutableState<XtreamEpisode?>,
    episode: XtreamEpisode,
) {
    // Lookup is by episode id. An episode with no stored entry gets a null entry, and that falls
    // through to a start at 0.
    val entry = playbackEntriesState.value[episode.id]
    // Watched or unknown episodes start from the beginning.
    val resumePosition = if (entry?.watched == true) 0L else entry?.positionMs ?: 0L
    setPositionMs(episodePositionMsState, resumePosition)
    setEpisode(episodeState, episode)
}

/**
 * Same reset as leaveDetailsOnBack. Both delegate to one routine, so they stay in step.
 */
fun leaveDetailsAction(
    onBackToTab: (() -> Unit)?,
    selectedSeriesState: MutableState<XtreamSeries?>,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    selectedSeasonState: MutableIntState,
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    requestedIdState: MutableState<String?>,
    pendingTitleState: MutableState<String?>,
    isLeaveRequestedState: MutableState<Boolean>,
) = leaveRequestedDetails(
    onBackToTab = onBackToTab,
    selectedSeriesState = selectedSeriesState,
    seriesDetailsState = seriesDetailsState,
    selectedSeasonState = selectedSeasonState,
    playbackEntriesState = playbackEntriesState,
    requestedIdState = requestedIdState,
    pendingTitleState = pendingTitleState,
    isLeaveRequestedState = isLeaveRequestedState,
)

/**
 * Each call gives a new index, which stands for a fresh playback instance.
 */
fun incrementEpisodeIndex(episodeIndexState: MutableIntState) =
    setEpisodeIndex(episodeIndexState, getEpisodeIndex(episodeIndexState) + 1)

fun onNextEpisode(
    selectedSeasonState: MutableIntState,
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    episodePositionMsState: MutableState<Long>,
    episodeState: MutableState<XtreamEpisode?>,
    nextEpisode: XtreamEpisode,
) {
    // The season follows the next episode. Playing on across a season boundary then moves the
    // season selection with it.
    setSelectedSeason(selectedSeasonState, nextEpisode.seasonNumber)
    val entry = playbackEntriesState.value[nextEpisode.id]
    // Same resume rule as picking an episode by hand. An entry at 120000 ms that is not watched
    // resumes at 120000; the same entry marked watched, or a missing entry, starts at 0.
    val resumePosition = if (entry?.watched == true) 0L else entry?.positionMs ?: 0L
    setPositionMs(episodePositionMsState, resumePosition)
    setEpisode(episodeState, nextEpisode)
}

/**
 * Used when the player closes. The episode is always cleared; details are torn down only if a
 * leave was deferred while playing.
 */
fun closeAndReset(
    episodeState: MutableState<XtreamEpisode?>,
    episodeIndexState: MutableIntState,
    isPendingLeaveState: MutableState<Boolean>,
    onBackToTab: (() -> Unit)?,
    selectedSeriesState: MutableState<XtreamSeries?>,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    selectedSeasonState: MutableIntState,
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    requestedIdState: MutableState<String?>,
    pendingTitleState: MutableState<String?>,
    isLeaveRequestedState: MutableState<Boolean>,
) {
    setEpisode(episodeState, null)
    // The episode index goes up even on close, so anything keyed on it sees a change and drops the
    // old player state. Repeated closes keep counting up, and the value wraps past Int.MAX_VALUE.
    setEpisodeIndex(episodeIndexState, getEpisodeIndex(episodeIndexState) + 1)
    // A leave asked for while an episode was playing is held until the player closes, then carried
    // out here. The pending flag is cleared first, so it cannot fire again on the next close.
    if (isPendingLeaveState.value) {
        isPendingLeaveState.value = false
        leaveRequestedDetails(
            onBackToTab = onBackToTab,
            selectedSeriesState = selectedSeriesState,
            seriesDetailsState = seriesDetailsState,
            selectedSeasonState = selectedSeasonState,
            playbackEntriesState = playbackEntriesState,
            requestedIdState = requestedIdState,
            pendingTitleState = pendingTitleState,
            isLeaveRequestedState = isLeaveRequestedState,
        )
    }
}

@Composable
private fun SeriesCategoryRow(
    categories: List<XtreamCategory>,
    selectedCategoryState: MutableState<XtreamCategory?>,
    showWatched: MutableState<Boolean>,
    focusRequester: FocusRequester,
) {
    // The item lambda is remembered against the list and the two state holders, not their values.
    // Current values are read inside the items, so a selection change redraws items without
    // rebuilding the content.
    val content: LazyListScope.() -> Unit = remember(
        categories,
        selectedCategoryState,
        showWatched,
    ) {
        {
            // Category ids are the LazyRow keys and must be unique; a duplicate id in the list
            // throws at layout.
            itemsIndexed(categories, key = { _, category -> category.id }) { index, category ->
                CategoryButton(
                    title = category.categoryName,
                    isSelected = category == selectedCategoryState.value || (showWatched.value && category.id == "watched"),
                    modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier,
                    onSelect = {},
                    onFocus = {
                        showWatched.value = false
                        selectedCategoryState.value = category
                    },
                )
            }
        }
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(2.dp),
        content = content,
    )
}

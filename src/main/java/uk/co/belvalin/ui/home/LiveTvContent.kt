package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream

// State readers and writers, event handlers and the channel row focus restore of the live TV screen.

// No-op list callback.
internal fun ignoreList(it: List<*>) = Unit

/**
 * Plain readers and writers of the screen's state holders, kept so event handlers read and write
 * through one place.
 */
internal fun getCategoryPreferences(state: MutableState<BelvaLinIptvCategoryPreferences>) = state.value

internal fun getChannelGroups(state: MutableState<List<BelvaLinChannelGroup>>) = state.value

private fun isChannelsLoading(state: MutableState<Boolean>) = state.value

internal fun setChannelsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedStream(state: MutableState<XtreamStream?>) = state.value

private fun getPendingQuery(state: MutableState<String?>) = state.value

internal fun getStreams(state: MutableState<List<XtreamStream>>) = state.value

internal fun getFavourites(state: MutableState<BelvaLinFavourites>) = state.value

private fun isFavouritesOnly(state: MutableState<Boolean>) = state.value

private fun setFavouritesOnly(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCategoryQuery(state: MutableState<String?>) = state.value

internal fun getCategories(state: MutableState<List<XtreamCategory>>) = state.value

private fun isGroupExpanded(state: MutableState<Boolean>) = state.value

private fun setGroupExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPanelQuery(state: MutableState<String?>) = state.value

internal fun getSelectedCategory(state: MutableState<XtreamCategory?>) = state.value

private fun getFilteredStreams(state: MutableState<List<XtreamStream>>) = state.value

private fun isAutoPlay(state: MutableState<Boolean>) = state.value

private fun setAutoPlay(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isShowingEpg(state: MutableState<Boolean>) = state.value

private fun setShowingEpg(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFullscreen(state: MutableState<Boolean>) = state.value

private fun setFullscreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSortKey(state: MutableState<String?>) = state.value

private fun getSearchQuery(state: MutableState<String?>) = state.value

private fun getVisibleStreams(state: MutableState<List<XtreamStream>>) = state.value

private fun isLoadingEpg(state: MutableState<Boolean>) = state.value

private fun setLoadingEpg(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getEpgFilter(state: MutableState<String?>) = state.value

internal fun getPlayingStream(state: MutableState<XtreamStream?>) = state.value

internal fun getEpgMap(state: MutableState<Map<String, List<XtreamEpgProgramme>>>) = state.value

private fun isRefreshing(state: MutableState<Boolean>) = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getCurrentTime(state: MutableLongState) = state.longValue

private fun getRefreshCount(state: MutableState<Int>) = state.value

private fun setRefreshCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun onCategorySelected(
    controller: LiveTvPlayerController,
    selectedCategory: MutableState<XtreamCategory?>,
    searchQuery: MutableState<String?>,
    playingStream: MutableState<XtreamStream?>,
    visibleStreams: MutableState<List<XtreamStream>>,
    loadingEpg: MutableState<Boolean>,
    epgFilter: MutableState<String?>,
    refreshCount: MutableState<Int>,
    category: XtreamCategory,
) {
    // Any category other than the current one, including the first pick when nothing is selected
    // yet, counts as a change and stops playback.
    val categoryChanged = getSelectedCategory(selectedCategory)?.id != category.id
    val hadSearchQuery = getSearchQuery(searchQuery).isNullOrBlank().not()
    // Re-selecting the same category keeps the current stream playing unless a search was active,
    // since clearing the search changes the visible list.
    if (categoryChanged || hadSearchQuery) {
        controller.stop()
        setPlayingStream(playingStream, null)
    }
    // The search is reset to an empty string, not null, so later readers see a blank query rather
    // than an unset one.
    setSearchQuery(searchQuery, "")
    setVisibleStreams(visibleStreams, emptyList())
    setLoadingEpg(loadingEpg, false)
    setEpgFilter(epgFilter, null)
    setSelectedCategory(selectedCategory, category)
    // Bumping the counter changes state even when the same category is picked again, so observers
    // keyed on it reload the channel list.
    setRefreshCount(refreshCount, getRefreshCount(refreshCount) + 1)
}

internal fun onSearchTextChanged(searchQuery: MutableState<String?>, value: String) {
    setSearchQuery(searchQuery, value)
}

/**
 * Clears the stream, drops any pending query and marks channels as loading; the playing-stream
 * state is passed in and cleared through the selected-stream setter.
 */
internal fun resetPlayback(
    playingStream: MutableState<XtreamStream?>,
    pendingQuery: MutableState<String?>,
    isChannelsLoading: MutableState<Boolean>,
) {
    setSelectedStream(playingStream, null)
    setPendingQuery(pendingQuery, null)
    setChannelsLoading(isChannelsLoading, true)
}

private suspend fun restoreChannelRowFocus(
    listState: LazyListState,
    requester: FocusRequester,
    index: Int,
) {
    // A negative index means no row to restore, so focus is left alone.
    if (index < 0) return
    // Scrolling only when the row is off screen avoids jumping the list when the row is already
    // visible.
    if (!listState.layoutInfo.visibleItemsInfo.any { it.index == index }) {
        listState.scrollToItem(index)
    }

    // Wait briefly for the row to be laid out before requesting focus.
    withTimeoutOrNull(750L) {
        // Suspends until the row shows up in the visible items; after 750 ms it gives up and focus
        // is still requested.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.any { it.index == index } }.first { it }
    }
    // Waiting one more frame lets the row attach its focus target before the request, which could
    // otherwise find no focusable node.
    withFrameNanos { }
    requestBelvaLinExplicitFocus(requester)
}

package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import uk.co.belvalin.data.iptv.MediaServerEpisode
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerResumeItem
import uk.co.belvalin.data.iptv.MediaServerSession

private fun readResumeItems(state: MutableState<List<MediaServerResumeItem>>): List<MediaServerResumeItem> =
    state.value

private fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String?>): String? =
    state.value

private fun readPlaybackItem(state: MutableState<MediaServerPlaybackItem?>): MediaServerPlaybackItem? =
    state.value

private fun readResumeItem(state: MutableState<MediaServerResumeItem?>): MediaServerResumeItem? =
    state.value

private fun readPreviousEpisodes(state: MutableState<List<MediaServerPlaybackItem>>): List<MediaServerPlaybackItem> =
    state.value

private fun readFollowingEpisodes(state: MutableState<List<MediaServerPlaybackItem>>): List<MediaServerPlaybackItem> =
    state.value

private fun readCounter(state: MutableIntState): Int =
    state.intValue

@Composable
private fun ContinueWatchingGrid(
    items: List<MediaServerResumeItem>,
    session: MediaServerSession,
    firstCardFocus: FocusRequester,
    selectedResumeItem: MutableState<MediaServerResumeItem?>,
    selectedPlaybackItem: MutableState<MediaServerPlaybackItem?>,
    previousEpisodes: MutableState<List<MediaServerPlaybackItem>>,
    followingEpisodes: MutableState<List<MediaServerPlaybackItem>>,
) {
    androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
        columns = androidx.compose.foundation.lazy.grid.GridCells.Adaptive(176.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 6.dp, top = 8.dp, end = 6.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Lazy grid keys must be unique, so items may hold at most one entry per series key.
        items(items, key = { resumeItemKey(it) }) { item ->
            ContinueWatchingItem(
                index = items.indexOf(item),
                item = item,
                items = items,
                session = session,
                firstCardFocus = firstCardFocus,
                selectedResumeItem = selectedResumeItem,
                selectedPlaybackItem = selectedPlaybackItem,
                previousEpisodes = previousEpisodes,
                followingEpisodes = followingEpisodes,
            )
        }
    }
}

@Composable
private fun ContinueWatchingItem(
    index: Int,
    item: MediaServerResumeItem,
    items: List<MediaServerResumeItem>,
    session: MediaServerSession,
    firstCardFocus: FocusRequester,
    selectedResumeItem: MutableState<MediaServerResumeItem?>,
    selectedPlaybackItem: MutableState<MediaServerPlaybackItem?>,
    previousEpisodes: MutableState<List<MediaServerPlaybackItem>>,
    followingEpisodes: MutableState<List<MediaServerPlaybackItem>>,
) {
}

// Episodes of the same series share one grid key.
private fun resumeItemKey(it: MediaServerResumeItem): Any =
    if (it.type.equals("Episode", ignoreCase = true) && !it.seriesId.isNullOrBlank()) "series:${it.seriesId}" else it.id

private fun incrementCounter(state: MutableIntState) {
    state.intValue += 1
}

// Episodes moved between the lists restart from the beginning.
private fun moveToNextEpisode(
    previousEpisodes: MutableState<List<MediaServerPlaybackItem>>,
    selectedPlaybackItem: MutableState<MediaServerPlaybackItem?>,
    followingEpisodes: MutableState<List<MediaServerPlaybackItem>>,
    videoResetKey: MutableIntState,
) {
    // previousEpisodes and followingEpisodes act as two stacks around the current item. With
    // previous [A, B], current C and following [D], this call gives previous [A], current B and
    // following [C, D].
    val next = previousEpisodes.value.lastOrNull()
    if (next != null) {
        val current = selectedPlaybackItem.value
        previousEpisodes.value = previousEpisodes.value.dropLast(1)
        // The current item goes to the front of followingEpisodes, so a later
        // moveToPreviousEpisode takes it back first.
        if (current != null) followingEpisodes.value = listOf(current.copy(startPositionMs = 0L)) + followingEpisodes.value
        selectedPlaybackItem.value = next.copy(startPositionMs = 0L)
    }
    // The key is bumped even when previousEpisodes is empty, so the player restarts the current
    // item anyway.
    videoResetKey.intValue += 1
}

private fun moveToPreviousEpisode(
    previousEpisodes: MutableState<List<MediaServerPlaybackItem>>,
    selectedPlaybackItem: MutableState<MediaServerPlaybackItem?>,
    followingEpisodes: MutableState<List<MediaServerPlaybackItem>>,
    videoResetKey: MutableIntState,
) {
    val next = followingEpisodes.value.firstOrNull()
    // This mirrors moveToNextEpisode: the current item goes to the end of previousEpisodes, next
    // to where the other call reads.
    if (next != null) {
        val current = selectedPlaybackItem.value
        if (current != null) previousEpisodes.value = previousEpisodes.value + current.copy(startPositionMs = 0L)
        followingEpisodes.value = followingEpisodes.value.drop(1)
        // The entry taken from followingEpisodes keeps its own startPositionMs.
        selectedPlaybackItem.value = next
    }
    videoResetKey.intValue += 1
}

private fun resetEpisodes(
    previousEpisodes: MutableState<List<MediaServerPlaybackItem>>,
    followingEpisodes: MutableState<List<MediaServerPlaybackItem>>,
    selectedPlaybackItem: MutableState<MediaServerPlaybackItem?>,
    videoResetKey: MutableIntState,
) {
    previousEpisodes.value = emptyList()
    followingEpisodes.value = emptyList()
    selectedPlaybackItem.value = null
    // The key is bumped even though nothing is selected, so any player keyed on it is torn down.
    videoResetKey.intValue += 1
}

private fun dismissResumeAndCount(
    playbackItem: MutableState<MediaServerPlaybackItem?>,
    videoResetKey: MutableIntState,
) {
    playbackItem.value = null
    videoResetKey.intValue += 1
}

private fun clearResumeItem(state: MutableState<MediaServerResumeItem?>) {
    state.value = null
}

private fun buildEpisodeLists(
    item: MediaServerResumeItem,
    previousEpisodes: MutableState<List<MediaServerPlaybackItem>>,
    selectedPlaybackItem: MutableState<MediaServerPlaybackItem?>,
    followingEpisodes: MutableState<List<MediaServerPlaybackItem>>,
    previousItems: List<MediaServerEpisode>,
    nextItem: MediaServerEpisode,
    followingItems: List<MediaServerEpisode>,
) {
    // The series label falls back to the item's own name when seriesName is null.
    val series = item.seriesName ?: item.name
    previousEpisodes.value = previousItems.map { it.toContinueWatchingPlaybackItem(series) }
    selectedPlaybackItem.value = nextItem.toContinueWatchingPlaybackItem(series)
    followingEpisodes.value = followingItems.map { it.toContinueWatchingPlaybackItem(series) }
}

private fun handleResumeBack(
    onBack: () -> Unit,
    selectedResumeItem: MutableState<MediaServerResumeItem?>,
) {
    // Back first closes an open resume item, and only calls onBack when none is selected.
    if (selectedResumeItem.value != null) {
        selectedResumeItem.value = null
    } else {
        onBack()
    }
}

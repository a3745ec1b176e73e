package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import uk.co.belvalin.data.iptv.FavouriteCategory
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.applyBelvaLinIptvCategoryPreferences
import uk.co.belvalin.deployment.BelvaLinFeatures

private fun ignoreGroups(groups: List<BelvaLinChannelGroup>) = Unit

private fun selectedPair(state: MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>) = state.value

private fun showGuide(state: MutableState<Boolean>): Boolean = state.value

private fun setShowGuide(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun channelGroups(state: MutableState<List<BelvaLinChannelGroup>>): List<BelvaLinChannelGroup> = state.value

private fun showSearch(state: MutableState<Boolean>): Boolean = state.value

private fun setShowSearch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedStream(state: MutableState<XtreamStream?>): XtreamStream? = state.value

private fun searchQuery(state: MutableState<String>): String = state.value

private fun selectedCategory(state: MutableState<XtreamCategory?>): XtreamCategory? = state.value

private fun focusedStream(state: MutableState<XtreamStream?>): XtreamStream? = state.value

private fun categoryPreferences(state: MutableState<BelvaLinIptvCategoryPreferences>): BelvaLinIptvCategoryPreferences = state.value

private fun favourites(state: MutableState<BelvaLinFavourites>): BelvaLinFavourites = state.value

private fun liveCategories(state: MutableState<List<XtreamCategory>>): List<XtreamCategory> = state.value

private fun groupIndex(state: MutableState<Int>): Int = state.value

private fun setGroupIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun guideChannels(state: MutableState<List<XtreamStream>>): List<XtreamStream> = state.value

private fun activeFilter(state: MutableState<String>): String = state.value

private fun guideIndex(state: MutableState<Int>): Int = state.value

private fun setGuideIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun epgByChannel(state: MutableState<Map<String, List<XtreamEpgProgramme>>>): Map<String, List<XtreamEpgProgramme>> = state.value

private fun showDetails(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDetails(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showGroupPicker(state: MutableState<Boolean>): Boolean = state.value

private fun setShowGroupPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showFilter(state: MutableState<Boolean>): Boolean = state.value

private fun setShowFilter(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pendingQuery(state: MutableState<String>): String = state.value

private fun paneFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setPaneFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun anchorTime(state: MutableLongState): Long = state.longValue

private fun cursorTime(state: MutableLongState): Long = state.longValue

private fun windowStart(state: MutableLongState): Long = state.longValue

// Leaves the guide pane and hands focus back to the given requester.
private fun leaveGuidePane(paneFocusedState: MutableState<Boolean>, requester: FocusRequester) {
    setPaneFocused(paneFocusedState, false)
    // A failed focus request is swallowed, so the pane is still marked as left even if focus
    // cannot move.
    runCatching { requester.requestFocus() }
}

private fun enterGuidePane(
    channels: List<XtreamStream>,
    setPaneFocused: (Boolean) -> Unit,
    guideIndex: Int,
    setGuideIndex: (Int) -> Unit,
    anchorTime: Long,
    setCursorTime: (Long) -> Unit,
    setWindowStart: (Long) -> Unit,
    guideFirst: FocusRequester
) {
    if (channels.isEmpty()) return
    setPaneFocused(true)
    // The empty check above keeps lastIndex at 0 or more; coerceIn(0, -1) would throw.
    setGuideIndex(guideIndex.coerceIn(0, channels.lastIndex))
    setCursorTime(anchorTime)
    // The visible window starts six hours before the anchor time.
    setWindowStart(roundToHalfHour(anchorTime - 21600L))
    runCatching { guideFirst.requestFocus() }
}

private fun moveGuideTime(
    stream: XtreamStream?,
    setCursorTime: (Long) -> Unit,
    cursorTime: Long,
    epgByChannel: Map<String, List<XtreamEpgProgramme>>,
    windowStart: Long,
    direction: Int
) {
    // Times here are whole epoch seconds, matching startEpochSeconds and endEpochSeconds.
    val now = System.currentTimeMillis() / 1000L
    // The cursor stays between six hours ago and two days ahead, and within 18 hours of the window start.
    val min = now - 21600L
    // 64799 seconds is one second short of 18 hours, so the cursor never reaches the end of an
    // 18-hour window. With windowStart at 12:00, the latest cursor is 05:59:59 the next day.
    val max = (now + 172800L).coerceAtMost(windowStart + 64799L)
    val programmes = stream?.let { epgByChannel[it.id] }.orEmpty()
    // This is -1 when the stream is null, has no EPG entries, or the cursor falls in a gap between
    // programmes. Moves then fall through to the nearest-programme or fixed-step branches.
    val current = programmes.indexOfFirst { cursorTime >= it.startEpochSeconds && cursorTime < it.endEpochSeconds }
    val next = when {
        direction > 0 && current in programmes.indices && current < programmes.lastIndex -> programmes[current + 1].startEpochSeconds + 1L
        direction < 0 && current > 0 -> programmes[current - 1].startEpochSeconds + 1L
        // Each target is a programme start plus one second, so the start <= cursor < end test
        // matches that programme on the next move. With no EPG match, the cursor steps 1800
        // seconds (30 minutes) in the given direction.
        direction > 0 -> programmes.firstOrNull { it.startEpochSeconds > cursorTime }?.startEpochSeconds?.plus(1L) ?: (cursorTime + 1800L)
        else -> programmes.lastOrNull { it.endEpochSeconds <= cursorTime }?.startEpochSeconds?.plus(1L) ?: (cursorTime - 1800L)
    }
    setCursorTime(next.coerceIn(min, max))
}

private fun playSelectedChannel(
    stream: XtreamStream?,
    onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
    setSelectedPair: (Pair<XtreamStream, XtreamEpgProgramme>?) -> Unit,
    programme: XtreamEpgProgramme?,
    guideChannels: List<XtreamStream>
) {
    val channel = stream ?: return
    val now = System.currentTimeMillis() / 1000L
    // A programme that is not on air right now is shown for selection instead of being played.
    if (programme != null && (programme.startEpochSeconds > now || programme.endEpochSeconds <= now)) {
        setSelectedPair(channel to programme)
    } else {
        onPlayStream(channel, guideChannels)
    }
}

private fun updateGroups(
    categories: List<XtreamCategory>,
    setGroupIndex: (Int) -> Unit,
    groupIndex: Int,
    features: BelvaLinFeatures,
    favourites: BelvaLinFavourites,
    setChannelGroups: (List<BelvaLinChannelGroup>) -> Unit,
    groups: List<BelvaLinChannelGroup>
) {
    // The previous id is read before the list is rebuilt, so the selection can follow that id to
    // its new position.
    val previous = categories.getOrNull(groupIndex)?.id
    val next = buildList {
        // The favourites entry comes first only when the feature is on and at least one channel is
        // a favourite.
        if (features.favourites && favourites.channels.isNotEmpty()) add("__belvalin_tv_guide_favourites__")
        addAll(
            groups.map(BelvaLinChannelGroup::id)
        )
        addAll(
            categories.filterNot {
                // Group ids and the favourites marker are dropped here because they were already
                // added above and would otherwise be listed twice.
                BelvaLinChannelGroup.isGroup(it.id) ||
                    it.id == "__belvalin_tv_guide_favourites__"
            }.map(XtreamCategory::id)
        )
    }
    setChannelGroups(groups)
    // Keep the previously selected group if it is still listed.
    setGroupIndex(next.indexOf(previous).takeIf { it >= 0 } ?: groupIndex.coerceIn(0, next.lastIndex.coerceAtLeast(0)))
}

private fun updateFavourites(
    categories: List<XtreamCategory>,
    setGroupIndex: (Int) -> Unit,
    groupIndex: Int,
    features: BelvaLinFeatures,
    channelGroups: List<BelvaLinChannelGroup>,
    liveCategories: List<XtreamCategory>,
    categoryPreferences: BelvaLinIptvCategoryPreferences,
    setFavourites: (BelvaLinFavourites) -> Unit,
    newFavourites: BelvaLinFavourites
) {
    val previous = categories.getOrNull(groupIndex)?.id
    val next = buildList {
        // This checks the incoming favourites rather than the stored ones, since they are only
        // saved below.
        if (features.favourites && newFavourites.channels.isNotEmpty()) add("__belvalin_tv_guide_favourites__")
        addAll(channelGroups.map(BelvaLinChannelGroup::id))
        addAll(
            applyBelvaLinIptvCategoryPreferences(
                liveCategories,
                categoryPreferences,
                newFavourites.categories.mapTo(HashSet(), FavouriteCategory::id)
            ).map(XtreamCategory::id)
        )
    }
    setFavourites(newFavourites)
    // Keep the previously selected group if it is still listed.
    setGroupIndex(next.indexOf(previous).takeIf { it >= 0 } ?: groupIndex.coerceIn(0, next.lastIndex.coerceAtLeast(0)))
}

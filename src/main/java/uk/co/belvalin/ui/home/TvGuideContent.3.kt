package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.deployment.BelvaLinFeatures

/**
 * Saves a one-step move of a group in the background, then rebuilds the group state from the
 * store's result. The direction is -1 for up and 1 for down.
 */
private fun saveGroupOrder(
    scope: CoroutineScope,
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String,
    categories: List<XtreamCategory>,
    selectedCategoryIndex: MutableState<Int>,
    features: BelvaLinFeatures,
    favourites: MutableState<BelvaLinFavourites>,
    groups: MutableState<List<BelvaLinChannelGroup>>,
    errorMessage: MutableState<String?>,
    group: BelvaLinChannelGroup,
    direction: Int,
) {
    scope.launch {
        try {
            // store.moveGroup runs before updateGroups is called, so the group list changes only
            // after the move has been saved; on failure the groups stay as they were.
            updateGroups(
                categories,
                selectedCategoryIndex,
                features,
                favourites,
                groups,
                store.moveGroup(session, profileId, group.id, direction),
            )
        } catch (error: CancellationException) {
            // Cancellation must be rethrown, or the generic Exception catch below would swallow it
            // and show a save error for a cancelled scope.
            throw error
        } catch (error: Exception) {
            // A failed save leaves the current order on screen and reports it through errorMessage
            // instead of throwing out of the coroutine.
            errorMessage.value = "Could not save group order. Try again."
        }
    }
}

private fun enterGuideFromCategories(
    guideStreams: MutableState<List<XtreamStream>>,
    guideFocused: MutableState<Boolean>,
    guideRowIndex: MutableState<Int>,
    clockSeconds: MutableLongState,
    windowStart: MutableLongState,
    nowSeconds: MutableLongState,
    guideFirstRequester: FocusRequester,
) {
    enterGuidePane(guideStreams, guideFocused, guideRowIndex, clockSeconds, windowStart, nowSeconds, guideFirstRequester)
}

private fun selectCategory(category: XtreamCategory, selectedCategory: MutableState<XtreamCategory>) {
    selectedCategory.value = category
}

private fun playChannel(
    stream: XtreamStream,
    programme: XtreamEpgProgramme?,
    onPlay: (XtreamStream, XtreamEpgProgramme?) -> Unit,
    previewStream: MutableState<XtreamStream?>,
    selectedProgramme: MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>,
) {
    playSelectedChannel(stream, programme, onPlay, previewStream, selectedProgramme)
}

private fun selectStream(stream: XtreamStream, selectedStream: MutableState<XtreamStream?>) {
    selectedStream.value = stream
}

private fun openCatchUp(stream: XtreamStream?, controller: BelvaLinTvLibraryController) {
    // With no stream there is nothing to catch up on, so the call does nothing.
    if (stream != null) {
        controller.catchUp(stream)
    }
}

private fun FocusProperties.catchUpFocus(requester: FocusRequester) {
    down = requester
}

private fun showProgrammeDetails(
    stream: XtreamStream?,
    programme: XtreamEpgProgramme?,
    selectedProgramme: MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>,
) {
    // Details open only when both a stream and a programme are known; otherwise the current
    // selection is kept.
    if (stream != null && programme != null) {
        selectedProgramme.value = stream to programme
    }
}

private fun FocusProperties.detailsFocus(requester: FocusRequester) {
    down = requester
}

private fun showPanel(panelVisible: MutableState<Boolean>) {
    panelVisible.value = true
}

private fun FocusProperties.panelFocus(requester: FocusRequester) {
    down = requester
}

private fun showAllChannels(
    previewStream: MutableState<XtreamStream?>,
    selectedGroupId: MutableState<String?>,
    channelListVisible: MutableState<Boolean>,
) {
    // A null group id here means the list shows every channel, not one group.
    previewStream.value = null
    selectedGroupId.value = null
    channelListVisible.value = true
}

private fun FocusProperties.channelsFocus(requester: FocusRequester) {
    down = requester
}

// Moves focus to the guide when it is showing, otherwise to the channel list.
private fun RowScope.focusGuideOrChannels(
    guideRequester: FocusRequester,
    channelRequester: FocusRequester,
    guideFocused: MutableState<Boolean>,
) {
    // A requester that is not attached yet would throw here; ignoring that leaves focus where it
    // is.
    runCatching {
        if (guideFocused.value) guideRequester.requestFocus() else channelRequester.requestFocus()
    }
}

private fun RowScope.jumpToNow(
    clockSeconds: MutableLongState,
    windowStart: MutableLongState,
    nowSeconds: MutableLongState,
    guideFocused: MutableState<Boolean>,
    guideRequester: FocusRequester,
) {
    // Whole seconds, truncated; 1_700_000_000_999 ms becomes 1_700_000_000.
    val now = System.currentTimeMillis() / 1000L
    clockSeconds.longValue = now
    // The guide window starts six hours back, on a half-hour boundary.
    windowStart.longValue = roundToHalfHour(now - 21600L)
    // The clock and the now marker get the same instant, so they line up after the jump.
    nowSeconds.longValue = now
    // Set before requesting focus so the guide is marked as focused even when the request fails.
    guideFocused.value = true
    // requestFocus throws when the requester is not attached to a focusable node, so runCatching
    // keeps the time jump even if focus cannot move.
    runCatching { guideRequester.requestFocus() }
}

private inline fun LazyListScope.addCategoryItems(
    categories: List<XtreamCategory>,
    selectedCategoryIndex: MutableState<Int>,
    controller: LiveTvPlayerController,
    guideStreams: MutableState<List<XtreamStream>>,
    guideFocused: MutableState<Boolean>,
    guideRowIndex: MutableState<Int>,
    clockSeconds: MutableLongState,
    windowStart: MutableLongState,
    guideFirstRequester: FocusRequester,
    nowSeconds: MutableLongState,
    categoryFirstRequester: FocusRequester,
) {
    // Lazy list keys must be unique, so two categories with the same id would fail here.
    itemsIndexed(categories, key = { _, category -> category.id }) { index, category ->
        CategoryListItem(
            index,
            category,
            categories,
            selectedCategoryIndex,
            controller,
            guideStreams,
            guideFocused,
            guideRowIndex,
            clockSeconds,
            windowStart,
            guideFirstRequester,
            nowSeconds,
            categoryFirstRequester,
        )
    }
}

private inline fun LazyListScope.addStreamItems(
    guideStreams: MutableState<List<XtreamStream>>,
    programmesByStream: Map<String, List<XtreamEpgProgramme>>,
    nowSeconds: Long,
    selectedStream: MutableState<XtreamStream?>,
    windowStart: MutableLongState,
    selectedProgramme: MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>,
    guideRowIndex: MutableState<Int>,
    onPlay: (XtreamStream, XtreamEpgProgramme?) -> Unit,
    guideFocused: MutableState<Boolean>,
    clockSeconds: MutableLongState,
    guideFirstRequester: FocusRequester,
) {
    // Read once so the keys and every item see the same list, even if guideStreams changes during
    // composition.
    val streams = guideStreams.value
    // Stream ids must be unique within the list, as they are the item keys.
    itemsIndexed(streams, key = { _, stream -> stream.id }) { index, stream ->
        StreamListItem(
            index,
            stream,
            streams,
            programmesByStream,
            nowSeconds,
            selectedStream,
            windowStart,
            selectedProgramme,
            guideRowIndex,
            onPlay,
            guideStreams,
            guideFocused,
            clockSeconds,
            guideFirstRequester,
        )
    }
}

private fun hideChannelList(channelListVisible: MutableState<Boolean>) {
    channelListVisible.value = false
}

private fun enterGuideFromGroups(
    guideStreams: MutableState<List<XtreamStream>>,
    guideFocused: MutableState<Boolean>,
    guideRowIndex: MutableState<Int>,
    clockSeconds: MutableLongState,
    windowStart: MutableLongState,
    nowSeconds: MutableLongState,
    guideFirstRequester: FocusRequester,
) {
    enterGuidePane(guideStreams, guideFocused, guideRowIndex, clockSeconds, windowStart, nowSeconds, guideFirstRequester)
}

private fun showGroupChannels(
    group: BelvaLinChannelGroup,
    previewStream: MutableState<XtreamStream?>,
    selectedGroupId: MutableState<String?>,
    channelListVisible: MutableState<Boolean>,
) {
    // The preview is cleared so a stream from the previous list is not shown beside the new group.
    previewStream.value = null
    selectedGroupId.value = group.id
    channelListVisible.value = true
}

private fun moveGroupUp(
    group: BelvaLinChannelGroup,
    scope: CoroutineScope,
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String,
    categories: List<XtreamCategory>,
    selectedCategoryIndex: MutableState<Int>,
    features: BelvaLinFeatures,
    favourites: MutableState<BelvaLinFavourites>,
    groups: MutableState<List<BelvaLinChannelGroup>>,
    errorMessage: MutableState<String?>,
) {
    // -1 moves the group one place towards the top.
    saveGroupOrder(scope, store, session, profileId, categories, selectedCategoryIndex, features, favourites, groups, errorMessage, group, -1)
}

private fun moveGroupDown(
    group: BelvaLinChannelGroup,
    scope: CoroutineScope,
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String,
    categories: List<XtreamCategory>,
    selectedCategoryIndex: MutableState<Int>,
    features: BelvaLinFeatures,
    favourites: MutableState<BelvaLinFavourites>,
    groups: MutableState<List<BelvaLinChannelGroup>>,
    errorMessage: MutableState<String?>,
) {
    // 1 moves the group one place towards the bottom.
    saveGroupOrder(scope, store, session, profileId, categories, selectedCategoryIndex, features, favourites, groups, errorMessage, group, 1)
}

private fun toggleCategoryFavourite(
    scope: CoroutineScope,
    store: BelvaLinFavouriteStore,
    session: XtreamSession,
    category: XtreamCategory,
    categories: List<XtreamCategory>,
    selectedCategoryIndex: MutableState<Int>,
    features: BelvaLinFeatures,
    favourites: MutableState<BelvaLinFavourites>,
    groups: MutableState<List<BelvaLinChannelGroup>>,
    selectedGroupId: MutableState<String?>,
    channelListVisible: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    // The favourite change runs in the background; this call returns before it is saved.
    scope.launch {
        updateCategoryFavourite(
            store,
            session,
            category,
            categories,
            selectedCategoryIndex,
            features,
            favourites,
            groups,
            selectedGroupId,
            channelListVisible,
            errorMessage,
        )
    }
}

package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

internal fun invokeStreamCallback(onPlay: (XtreamStream, List<XtreamStream>) -> Unit, stream: XtreamStream, streams: List<XtreamStream>) {
    onPlay(stream, streams)
}

internal fun addStreamItems(
    streams: List<XtreamStream>,
    onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit,
    libraryController: BelvaLinTvLibraryController,
    sidebarHiddenState: MutableState<Boolean>,
    loadingStreamsState: MutableState<Boolean>,
    liveStreamsState: MutableState<List<XtreamStream>>,
    requester: FocusRequester,
    focusedKeyState: MutableState<String?>,
    scope: CoroutineScope,
    autoPlayState: MutableState<Boolean>,
    store: BelvaLinFavouriteStore,
    session: XtreamSession,
    contextStreamState: MutableState<XtreamStream?>,
    showContextMenuState: MutableState<Boolean>,
    showEpgState: MutableState<Boolean>,
    showArchiveState: MutableState<Boolean>,
    lastPlaybackTimeState: MutableLongState,
    ghostSearchState: MutableState<Boolean>,
    liveTvList: LazyListScope
) {
    // Rows are keyed by stream id, so the list keeps each row's state and focus when streams are
    // reordered or inserted. Duplicate ids in one list would break the lazy list's unique-key
    // rule.
    val function1: (Int, XtreamStream) -> Any = { _, stream -> stream.id }
    liveTvList.itemsIndexed(streams, key = function1) { index, stream ->
        LiveStreamRow(index, stream, streams, onPlayChannel, libraryController, sidebarHiddenState, loadingStreamsState, liveStreamsState, requester, focusedKeyState, scope, autoPlayState, store, session, contextStreamState, showContextMenuState, showEpgState, showArchiveState, lastPlaybackTimeState, ghostSearchState)
    }
}

internal fun addLiveTvListItems(
    categories: List<XtreamCategory>,
    recentStreamsState: MutableState<List<XtreamStream>>,
    recentCategory: XtreamCategory,
    requester: FocusRequester,
    onCategorySelected: (XtreamCategory) -> Unit,
    selectedCategoryState: MutableState<XtreamCategory?>,
    favouritesState: MutableState<BelvaLinFavourites>,
    favouritesCategory: XtreamCategory,
    customGroupsState: MutableState<List<BelvaLinChannelGroup>>,
    showGroupMenu: MutableState<Boolean>,
    showRenameGroup: MutableState<Boolean>,
    showDeleteGroup: MutableState<Boolean>,
    scope: CoroutineScope,
    groupStore: BelvaLinChannelGroupStore,
    session: XtreamSession,
    sessionKey: String,
    lastFocusedKeyState: MutableState<String?>,
    favouriteStore: BelvaLinFavouriteStore,
    liveTvList: LazyListScope
) {
    // Each special row is added only when it has content. So the recent and favourite rows never
    // show as empty entries.
    if (`LiveTvContent$lambda$30`(recentStreamsState).isNotEmpty()) {
        liveTvList.item(key = "__belvalin_recent_channels__") {
            recentChannelsItem(recentCategory, requester, onCategorySelected, selectedCategoryState, this)
        }
    }
    if (`LiveTvContent$lambda$33`(favouritesState).channels.isNotEmpty()) {
        liveTvList.item(key = "__belvalin_favourite_channels__") {
            favouriteChannelsItem(favouritesCategory, requester, onCategorySelected, selectedCategoryState, recentStreamsState, this)
        }
    }
    if (`LiveTvContent$lambda$15`(customGroupsState).isNotEmpty()) {
        liveTvList.item(key = "custom-groups-heading") {
            BasicText(text = "Custom groups")
        }
    }
    // The group list is read once so that every row gets the same snapshot for index-based work.
    val list1 = `LiveTvContent$lambda$15`(customGroupsState)
    // Group ids are used as keys. They share one key space with the fixed string keys and the
    // category ids in the same list, so they must not collide with them.
    val function1: (Int, BelvaLinChannelGroup) -> Any = { _, group -> group.id }
    liveTvList.itemsIndexed(list1, key = function1) { index, group ->
        CustomGroupRow(index, group, list1, requester, onCategorySelected, showGroupMenu, showRenameGroup, showDeleteGroup, scope, customGroupsState, groupStore, session, sessionKey, selectedCategoryState, recentStreamsState, favouritesState, lastFocusedKeyState)
    }
    // The provider heading only separates the lists when custom groups are shown above it.
    if (`LiveTvContent$lambda$15`(customGroupsState).isNotEmpty()) {
        liveTvList.item(key = "provider-groups-heading") {
            BasicText(text = "Provider groups")
        }
    }
    // Provider categories are keyed by their id. A category whose id equals one of the fixed row
    // keys would clash with that row.
    val function2: (Int, XtreamCategory) -> Any = { _, category2 -> category2.id }
    liveTvList.itemsIndexed(categories, key = function2) { index, category2 ->
        ProviderCategoryRow(index, category2, categories, requester, onCategorySelected, scope, favouritesState, favouriteStore, session, customGroupsState, recentStreamsState, selectedCategoryState, lastFocusedKeyState)
    }
}

@Composable
internal fun recentChannelsItem(
    category: XtreamCategory,
    requester: FocusRequester,
    onCategorySelected: (XtreamCategory) -> Unit,
    selectedCategoryState: MutableState<XtreamCategory?>,
    item: LazyItemScope
) {
    val category1 = `LiveTvContent$lambda$51`(selectedCategoryState)
    // The recent row counts as selected when the selected category's id matches this row's fixed
    // key. A null selection never matches.
    val areEqual = category1?.id == "__belvalin_recent_channels__"
    CategoryItem(
        category,
        areEqual,
        false,
        requester,
        false,
        {
            onCategorySelected(category)
        },
        {
        }
    )
}

@Composable
internal fun favouriteChannelsItem(
    category: XtreamCategory,
    requester: FocusRequester,
    onCategorySelected: (XtreamCategory) -> Unit,
    selectedCategoryState: MutableState<XtreamCategory?>,
    recentStreamsState: MutableState<List<XtreamStream>>,
    item: LazyItemScope
) {
    val category1 = `LiveTvContent$lambda$51`(selectedCategoryState)
    // This works like the recent row but matches the favourites key. The true flag passed below is
    // the only argument that differs from the recent row.
    val areEqual = category1?.id == "__belvalin_favourite_channels__"
    // Favourites take the initial focus only when there is no recent channels row above them.
    val requester1 = if (`LiveTvContent$lambda$30`(recentStreamsState).isEmpty()) requester else null
    CategoryItem(
        category,
        areEqual,
        true,
        requester1,
        false,
        {
            onCategorySelected(category)
        },
        {
        }
    )
}

/**
 * Runs after the custom groups change. It stores the new list, then re-picks the selected category
 * only when the current selection is a custom group. Provider and special categories stay selected
 * as they are.
 */
internal fun onGroupsUpdated(
    categories: List<XtreamCategory>,
    groupsState: MutableState<List<BelvaLinChannelGroup>>,
    selectedCategoryState: MutableState<XtreamCategory?>,
    streamsState: MutableState<List<XtreamStream>>,
    updated: List<BelvaLinChannelGroup>
) {
    `LiveTvContent$lambda$16`(groupsState, updated)
    val companion = BelvaLinChannelGroup.Companion
    val category = `LiveTvContent$lambda$51`(selectedCategoryState)
    var found: BelvaLinChannelGroup? = null
    if (companion.isGroup(category?.id)) {
        val iterator = updated.iterator()
        while (iterator.hasNext()) {
            val group = iterator.next()
            // The id is read again from the state here instead of reusing the category captured
            // above. Both values are taken after the groups update.
            if (group.id == `LiveTvContent$lambda$51`(selectedCategoryState)?.id) {
                found = group
                break
            }
        }
        val group = found
        val category1: XtreamCategory?
        if (group != null) {
            category1 = XtreamCategory(group.id, group.name)
        } else {
            // The selected group is gone: fall back to the first group, then the first provider category.
            val group1 = updated.firstOrNull()
            // If both the group list and the provider categories are empty, the selection becomes
            // null.
            category1 = if (group1 != null) XtreamCategory(group1.id, group1.name) else categories.firstOrNull()
        }
        `LiveTvContent$lambda$52`(selectedCategoryState, category1)
        // With nothing selected there is no category to list channels for, so the channel list is
        // emptied rather than left showing the removed group's streams.
        if (`LiveTvContent$lambda$51`(selectedCategoryState) == null) {
            `LiveTvContent$lambda$55`(streamsState, emptyList())
        }
    }
}

/**
 * Resets the given Boolean state to false through the shared setter.
 */
internal fun clearFlag(state: MutableState<Boolean>) {
    `LiveTvContent$lambda$19`(
        state,
        false
    )
}

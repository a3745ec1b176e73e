/*
 * Builds the live TV screen as three columns: a category rail, the channel list for the chosen
 * category or for a search, and a preview pane with the current programme. LiveTvContent owns
 * every piece of screen state as a MutableState and passes those states to top-level helpers and
 * list builders, which read and write them directly. Loading runs in keyed effects. The session
 * effect loads favourites, groups, categories and the full catalogue, then picks a first category.
 * Each pick bumps a counter that reloads that category's channels, and whatever channels are shown
 * then drive the programme guide fetch.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.BelvaLinProfileStore
import uk.co.belvalin.data.iptv.BelvaLinRecentChannelStore
import uk.co.belvalin.data.iptv.FavouriteCategory
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamGuideClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.applyBelvaLinIptvCategoryPreferences

// The live TV screen: its categories (recent and favourite channels, the user's channel groups and
// the provider's categories), the channels of the chosen one with a live preview, its rows and
// the helpers they share.

/** Which categories the category list shows: all of them, or the favourite ones only. */
enum class LiveTvFilterMode {
    /**
     * Every category left after the stored category preferences are applied.
     */
    ALL,
    /**
     * Keeps only the categories whose id the loaded favourites mark as favourite; see the filter
     * on visibleCategories.
     */
    FAVORITES,
}

/** One tab of the filter strip. */
@Composable
private fun MediaTabChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The semantics flag reports the selected tab to accessibility services, and the same flag
    // gives the button its selected look.
    BelvaLinActionButton(
        text = text,
        onClick = onClick,
        modifier = modifier.semantics { this.selected = selected },
        selected = selected,
        height = 30.dp,
        horizontalPadding = 12.dp,
    )
}

/**
 * The live TV screen. The first press on a channel previews it in the mini player, a second press
 * plays it through [onPlayStream] with the channels shown beside it; the caller shows the full
 * screen player and says so through [isFullScreen], which keeps the preview from taking the
 * player while it plays there. [activeFullScreenStream] is the channel playing full screen, which
 * the preview takes over when the player closes. [initialCategory], a favourite category picked
 * in the favourites hub, opens in place of the first category; [onInitialCategoryConsumed] says it
 * was taken.
 */
@Composable
fun LiveTvContent(
    session: XtreamSession,
    isFullScreen: Boolean,
    activeFullScreenStream: XtreamStream?,
    playerController: LiveTvPlayerController,
    onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
    initialCategory: FavouriteCategory? = null,
    onInitialCategoryConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tvLibrary = LocalTvLibrary.current
    // The three stores are created once per context, and the same instances go to the list
    // builders and to the groups dialog.
    val favouriteStore = remember(context) { BelvaLinFavouriteStore(context) }
    val groupStore = remember(context) { BelvaLinChannelGroupStore(context) }
    val recentStore = remember(context) { BelvaLinRecentChannelStore(context) }
    // Channel groups are stored per profile only while profiles are enabled; with profiles off the
    // id is null. The id is read once per session, so a profile switch that keeps the same session
    // keeps the old id.
    val groupProfileId = remember(session) {
        val profileState = BelvaLinProfileStore(context).loadState()
        if (profileState.enabled) profileState.activeProfileId else null
    }
    val categoryPreferences = remember(session) {
        // Live TV's category preferences, read once per session. They shape both the rail and the
        // choice of the first category.
        mutableStateOf(BelvaLinIptvCategoryStore(context).load(session, BelvaLinIptvCategorySection.LIVE_TV))
    }
    // State keyed on session is created again, empty, when the session changes, so no list from
    // the previous provider carries over.
    val categories = remember(session) { mutableStateOf<List<XtreamCategory>>(emptyList()) }
    // The full live catalogue, used for search and for channel groups. It stays empty if its fetch
    // fails, and then search finds nothing.
    val catalogue = remember(session) { mutableStateOf<List<XtreamStream>>(emptyList()) }
    val favourites = remember(session) { mutableStateOf(BelvaLinFavourites()) }
    val customGroups = remember(session) { mutableStateOf<List<BelvaLinChannelGroup>>(emptyList()) }
    // Read synchronously during the first composition, and read again each time full screen
    // playback ends.
    val recentChannels = remember(session) { mutableStateOf(recentStore.load(session)) }
    val selectedCategory = remember(session) { mutableStateOf<XtreamCategory?>(null) }
    val channels = remember(session) { mutableStateOf<List<XtreamStream>>(emptyList()) }
    // The channel in the mini player. It is cleared when a pick changes the category or ends a
    // search, and it is set from the full screen channel.
    val previewStream = remember(session) { mutableStateOf<XtreamStream?>(null) }
    // Null and blank both mean no search. onCategorySelected writes an empty string, which also
    // counts as no search.
    val searchQuery = remember(session) { mutableStateOf<String?>(null) }
    // Holds the trimmed query while its debounce runs, so the searching spinner can show. It is
    // null once results are in or when the query is empty.
    val pendingQuery = remember(session) { mutableStateOf<String?>(null) }
    val searchResults = remember(session) { mutableStateOf<List<XtreamStream>>(emptyList()) }
    // Programmes by stream id, merged across fetches so that channels shown earlier keep their
    // guide data.
    val channelGuideProgrammes = remember(session) { mutableStateOf<Map<String, List<XtreamEpgProgramme>>>(emptyMap()) }
    // Not keyed on session, so the clock keeps its value across sessions. The loop below updates
    // it every 30 seconds.
    val nowEpochSeconds = remember { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    val channelsLoading = remember(session) { mutableStateOf(true) }
    val loadingEpg = remember(session) { mutableStateOf(false) }
    val epgFilter = remember(session) { mutableStateOf<String?>(null) }
    // Only its change matters: each category pick increments it, so the channel load effect runs
    // again even when the same category is picked.
    val refreshCount = remember(session) { mutableStateOf(0) }
    val loadError = remember(session) { mutableStateOf<String?>(null) }
    val filterMode = remember(session) { mutableStateOf(LiveTvFilterMode.ALL) }
    // These feedback, dialog and focus states are not keyed on session, so they survive a session
    // change.
    val favouriteFeedback = remember { mutableStateOf<String?>(null) }
    // The channel and the group handed to the groups dialog when showGroups turns true.
    val groupDialogChannel = remember { mutableStateOf<XtreamStream?>(null) }
    val groupDialogId = remember { mutableStateOf<String?>(null) }
    val showGroups = remember { mutableStateOf(false) }
    // Attached to the first row of the category rail; the session effect requests it once setup
    // has finished.
    val firstCategoryFocus = remember { FocusRequester() }
    val allTabFocus = remember { FocusRequester() }
    // Shared by the channel rows and used to put focus back on the previewed channel after full
    // screen.
    val selectedChannelFocus = remember { FocusRequester() }
    val channelListState = rememberLazyListState()

    // Sentinel ids. The channel load effect and the rail rows compare against these exact strings,
    // so all of them must stay in step.
    val recentCategory = remember { XtreamCategory("__belvalin_recent_channels__", "Recent channels") }
    val favouritesCategory = remember { XtreamCategory("__belvalin_favourite_channels__", "Favourite channels") }
    // Favourite categories are pinned to the top; the favourites filter shows only them.
    val visibleCategories = applyBelvaLinIptvCategoryPreferences(
        getCategories(categories),
        getCategoryPreferences(categoryPreferences),
        additionalPinnedIds = getFavourites(favourites).categories.mapTo(HashSet()) { it.id },
    ).filter {
        // The favourites filter runs after the preferences are applied, so the pinned order is
        // kept and only non-favourite categories drop out.
        filterMode.value == LiveTvFilterMode.ALL || getFavourites(favourites).isCategoryFavourite(it.id)
    }
    // A whitespace-only query counts as no search, so the category's channels stay on screen.
    val searching = !getSearchQuery(searchQuery).isNullOrBlank()
    // Search results replace the category's channels while a query is present. Whichever list is
    // shown feeds the guide fetch and the focus restore.
    val displayedChannels = if (searching) searchResults.value else getStreams(channels)
    // Passes every state that a pick resets; onCategorySelected describes what is cleared.
    val selectCategory: (XtreamCategory) -> Unit = { category ->
        onCategorySelected(
            playerController,
            selectedCategory,
            searchQuery,
            previewStream,
            channels,
            loadingEpg,
            epgFilter,
            refreshCount,
            category,
        )
    }

    // Runs when the session changes. Favourites load before the first category is chosen, so
    // favourite categories count as pinned in that choice.
    LaunchedEffect(session) {
        resetPlayback(previewStream, pendingQuery, channelsLoading)
        setFavourites(favourites, favouriteStore.load(session))
        setChannelGroups(customGroups, groupStore.load(session, groupProfileId))
        // A failed category fetch sets the message that the content area shows in place of any
        // list. The catalogue is still requested afterwards.
        XtreamContentRepository.getLiveCategories(context, session)
            .onSuccess { setCategories(categories, it) }
            .onFailure { loadError.value = "Your provider's channels could not be loaded. Try again later." }
        // A failed catalogue fetch is ignored, and the catalogue stays empty.
        XtreamContentRepository.getAllLiveStreams(context, session).onSuccess { catalogue.value = it }
        // Nothing chosen yet: the category asked for (a favourite picked in the hub) opens, otherwise the first of
        // the provider's list.
        if (getSelectedCategory(selectedCategory) == null) {
            // Same ordering as the rail, but without the favourites filter. An initialCategory
            // whose id is not in the list, or a null one, falls back to the first entry.
            val first = applyBelvaLinIptvCategoryPreferences(
                getCategories(categories),
                getCategoryPreferences(categoryPreferences),
                additionalPinnedIds = getFavourites(favourites).categories.mapTo(HashSet()) { it.id },
            ).let { list -> list.firstOrNull { it.id == initialCategory?.id } ?: list.firstOrNull() }
            // Called whether or not a category was requested or found.
            onInitialCategoryConsumed()
            // With no categories at all, loading is switched off so that the empty-state message
            // shows instead of a spinner.
            if (first != null) setSelectedCategory(selectedCategory, first) else setChannelsLoading(channelsLoading, false)
        }
        // Focus moves to the rail only after this setup has run.
        requestBelvaLinFocusAfterComposition(firstCategoryFocus)
    }
    // The clock the now-playing titles and the preview's programme read.
    LaunchedEffect(Unit) {
        // The loop ends when the screen leaves composition, because the effect's coroutine is
        // cancelled at the delay.
        while (true) {
            setCurrentTime(nowEpochSeconds, System.currentTimeMillis() / 1000L)
            delay(30_000)
        }
    }
    // Each pick of a category, even the same one again, bumps the refresh count and reloads its
    // channels.
    LaunchedEffect(session, getSelectedCategory(selectedCategory)?.id, getRefreshCount(refreshCount), catalogue.value, customGroups.value) {
        // The keys include the catalogue and the group list, so a group's channels are rebuilt
        // when either one changes. A change of keys cancels a run still in progress. With no
        // category selected the run stops here and leaves the loading flag as it was.
        val category = getSelectedCategory(selectedCategory) ?: return@LaunchedEffect
        setChannelsLoading(channelsLoading, true)
        // Recent and favourite channels come from local state, not from the provider. If a
        // provider category's fetch fails, the result is an empty list, which shows "No channels
        // here" rather than an error.
        val streams = when {
            category.id == "__belvalin_recent_channels__" -> recentChannels.value
            category.id == "__belvalin_favourite_channels__" -> getFavourites(favourites).channels.map { it.toXtreamStream() }
            BelvaLinChannelGroup.isGroup(category.id) ->
                visibleCategories(catalogue.value, getChannelGroups(customGroups).firstOrNull { it.id == category.id }, categoryPreferences)
            else -> XtreamContentRepository.getLiveStreams(context, session, category.id).getOrDefault(emptyList())
        }
        setVisibleStreams(channels, streams)
        setChannelsLoading(channelsLoading, false)
    }
    // The query is taken a moment after the last key, then matched against every channel.
    LaunchedEffect(getSearchQuery(searchQuery), catalogue.value) {
        // Trimmed, so "  bbc " searches for "bbc"; the untrimmed query still decides the searching
        // flag.
        val query = getSearchQuery(searchQuery)?.trim().orEmpty()
        // Set before the delay so that the content area switches to the searching spinner at once.
        setPendingQuery(pendingQuery, query.ifEmpty { null })
        if (query.isEmpty()) {
            searchResults.value = emptyList()
            return@LaunchedEffect
        }
        // Debounce: each key press changes this effect's key, which cancels the run during the
        // delay and starts a new one. Only a query left unchanged for 250 ms is searched.
        delay(250)
        searchResults.value = liveTvCatalogueSearch(catalogue.value, query)
        // Cleared only after the results are stored; a cancelled run leaves it for the next run.
        setPendingQuery(pendingQuery, null)
    }
    // Programmes for the channels on screen; earlier channels' programmes are kept.
    LaunchedEffect(session, displayedChannels.map { it.id }) {
        // Keyed on the list of ids, so it runs again when the shown channels change, not on every
        // recomposition.
        if (displayedChannels.isEmpty()) return@LaunchedEffect
        setLoadingEpg(loadingEpg, true)
        // New entries overwrite entries with the same id, and older ones stay. On failure the map
        // is unchanged, and the loading flag still returns to false.
        XtreamGuideClient.getProgrammesForStreams(context, session, displayedChannels)
            .onSuccess { setEpgMap(channelGuideProgrammes, getEpgMap(channelGuideProgrammes) + it) }
        setLoadingEpg(loadingEpg, false)
    }
    // The channel playing full screen becomes the preview, so the player keeps it on return.
    LaunchedEffect(activeFullScreenStream?.id) {
        // A null stream leaves the preview as it is.
        activeFullScreenStream?.let { setPlayingStream(previewStream, it) }
    }
    // Also runs on the first composition, where isFullScreen is false. Recent channels are read
    // again then, and with no preview yet the focus restore stops at index -1.
    LaunchedEffect(isFullScreen) {
        if (isFullScreen) return@LaunchedEffect
        // The player records what it plays, so the recent channels are read again on return.
        recentChannels.value = recentStore.load(session)
        // Index of the previewed channel in the list now shown. It is -1 when that channel is
        // absent, and then focus is left alone.
        restoreChannelRowFocus(
            channelListState,
            selectedChannelFocus,
            displayedChannels.indexOfFirst { it.id == getPlayingStream(previewStream)?.id },
        )
    }
    // Keyed on the message, so a different message restarts the two second timer. Setting the same
    // text again does not change the state, so that timer is not restarted.
    LaunchedEffect(favouriteFeedback.value) {
        if (favouriteFeedback.value != null) {
            delay(2_000)
            favouriteFeedback.value = null
        }
    }

    // Three columns: a fixed 176 dp category rail, the channel list taking the remaining width,
    // and a 214 dp preview pane. The feedback toast floats over all of them.
    Box(Modifier.fillMaxSize().testTag("live-tv")) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.width(176.dp).fillMaxHeight()) {
                // No country codes are passed and no context actions are given, so the strip shows
                // the two fixed tabs.
                LiveTvFilterTabs(
                    filterMode = filterMode.value,
                    countryTabCodes = emptyList(),
                    onAll = { filterMode.value = LiveTvFilterMode.ALL },
                    onFavorites = { filterMode.value = LiveTvFilterMode.FAVORITES },
                    allFocusRequester = allTabFocus,
                )
                Spacer(Modifier.height(10.dp))
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // Builds the rail rows in this LazyColumn's scope; the rows read and write the
                    // shared states themselves.
                    addLiveTvListItems(
                        visibleCategories,
                        recentChannels,
                        recentCategory,
                        firstCategoryFocus,
                        selectCategory,
                        selectedCategory,
                        favourites,
                        favouritesCategory,
                        customGroups,
                        groupDialogChannel,
                        groupDialogId,
                        showGroups,
                        scope,
                        groupStore,
                        session,
                        groupProfileId,
                        favouriteFeedback,
                        favouriteStore,
                        this,
                    )
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Each keystroke writes the raw text; trimming and the debounce happen in the
                // search effect.
                BelvaLinSectionSearchField(
                    query = getSearchQuery(searchQuery).orEmpty(),
                    hint = "Search channels",
                    onQueryChange = { onSearchTextChanged(searchQuery, it) },
                    fieldWidth = 220.dp,
                )
                Spacer(Modifier.height(10.dp))
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Order matters. A load error hides everything. The loading spinner shows only
                    // outside a search. The searching spinner shows while the debounce runs. Only
                    // then come the empty message and the list.
                    when {
                        loadError.value != null -> LiveTvError(loadError.value.orEmpty())
                        !searching && isChannelsLoading(channelsLoading) -> LiveTvLoading("Loading channels")
                        searching && getPendingQuery(pendingQuery) != null -> LiveTvLoading("Searching channels")
                        // Reached only after loading or searching has finished with no channels.
                        displayedChannels.isEmpty() -> BelvaLinContentStateMessage(
                            title = if (searching) "No channels found" else "No channels here",
                            message = if (searching) "Try another name." else "Choose another category.",
                            kind = BelvaLinContentStateKind.EMPTY,
                        )
                        else -> LazyColumn(
                            state = channelListState,
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            // Builds one keyed row per displayed channel in this list's scope.
                            addStreamItems(
                                displayedChannels,
                                onPlayStream,
                                tvLibrary,
                                groupDialogChannel,
                                groupDialogId,
                                showGroups,
                                selectedChannelFocus,
                                previewStream,
                                scope,
                                favourites,
                                favouriteStore,
                                session,
                                selectedCategory,
                                channels,
                                categories,
                                channelGuideProgrammes,
                                nowEpochSeconds,
                                favouriteFeedback,
                                this,
                            )
                        }
                    }
                }
            }
            // Preview pane: the player box on top, the programme card below it.
            Column(Modifier.width(214.dp).fillMaxHeight()) {
                val preview = getPlayingStream(previewStream)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .clip(BelvaLinShapes.compact)
                        .background(Color.Black)
                        .border(1.dp, glassBorderStrong, BelvaLinShapes.compact),
                    contentAlignment = Alignment.Center,
                ) {
                    // While the full screen player is up, the box stays plain black so the mini
                    // player leaves the player alone. With no preview it asks the user to pick a
                    // channel.
                    if (preview != null && !isFullScreen) {
                        MiniPreviewPlayer(
                            session = session,
                            stream = preview,
                            enabled = true,
                            playerController = playerController,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else if (preview == null) {
                        Text("Select a channel", color = secondaryTextBright, fontSize = 9.5.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                if (preview != null) {
                    // The current programme is the first one with start <= now < end. Example: for
                    // a programme from 20:00 to 21:00, now at 20:30 matches, while exactly 21:00
                    // no longer does.
                    val programmes = getEpgMap(channelGuideProgrammes)[preview.id].orEmpty()
                    val now = getCurrentTime(nowEpochSeconds)
                    val current = programmes.firstOrNull { now >= it.startEpochSeconds && now < it.endEpochSeconds }
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .clip(BelvaLinShapes.compact)
                            .background(Brush.linearGradient(listOf(glassSurfaceStart, glassSurfaceEnd)))
                            .border(1.dp, glassBorder, BelvaLinShapes.compact)
                            .padding(10.dp),
                    ) {
                        if (current != null) {
                            // The next programme is the first in list order that starts at or
                            // after the current one's end.
                            ProgrammeInformation(
                                preview.name,
                                current,
                                programmes.firstOrNull { it.startEpochSeconds >= current.endEpochSeconds },
                                now,
                            )
                        } else {
                            // Without a current programme, this shows a loading note while guide
                            // data is being fetched, and otherwise just the channel name.
                            Text(
                                if (isLoadingEpg(loadingEpg)) "Loading programme information…" else preview.name,
                                color = secondaryTextBright,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }
        // Toast in the bottom-right corner, present only while favouriteFeedback holds text.
        favouriteFeedback.value?.let {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp)
                    .clip(BelvaLinShapes.compact)
                    .background(Brush.linearGradient(listOf(BelvaLinThemedColor(0xEE35536A), BelvaLinThemedColor(0xE8264357))))
                    .border(1.dp, BelvaLinThemedColor(0x8AA7C9DF), BelvaLinShapes.compact)
                    .padding(horizontal = 11.dp, vertical = 7.dp),
            ) {
                Text(it, color = BelvaLinThemedColor(0xFFF0F6FA), fontSize = 9.5.sp, fontWeight = FontWeight.Medium)
            }
        }
    }

    // The dialog sits outside the layout Box. Its changes go through onGroupsUpdated, and
    // dismissing it only clears the flag, leaving the dialog's channel and group states as they
    // were.
    if (showGroups.value) {
        BelvaLinChannelGroupsDialog(
            session = session,
            profileId = groupProfileId,
            store = groupStore,
            groups = getChannelGroups(customGroups),
            onChanged = { updated -> onGroupsUpdated(getCategories(categories), customGroups, selectedCategory, channels, updated) },
            onDismiss = { clearFlag(showGroups) },
            channel = groupDialogChannel.value,
            initialGroupId = groupDialogId.value,
        )
    }
}

// No-op list callback.
internal fun ignoreList(it: List<*>) = Unit

/**
 * Each getter and setter below reads or writes the value of the single state passed in. Writing to
 * a state owned by LiveTvContent recomposes whatever reads it, and it restarts any effect keyed on
 * that value.
 */
private fun getCategoryPreferences(state: MutableState<BelvaLinIptvCategoryPreferences>) = state.value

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

/**
 * Reads the primitive long value without boxing.
 */
internal fun getCurrentTime(state: MutableLongState) = state.longValue

private fun getRefreshCount(state: MutableState<Int>) = state.value

private fun setRefreshCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setChannelGroups(state: MutableState<List<BelvaLinChannelGroup>>, list: List<BelvaLinChannelGroup>) {
    state.value = list
}

private fun setSelectedStream(state: MutableState<XtreamStream?>, stream: XtreamStream?) {
    state.value = stream
}

private fun setPendingQuery(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setVisibleStreams(state: MutableState<List<XtreamStream>>, list: List<XtreamStream>) {
    state.value = list
    return Unit
}

private fun setFavourites(state: MutableState<BelvaLinFavourites>, favourites: BelvaLinFavourites) {
    state.value = favourites
}

private fun setSearchQuery(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setCategories(state: MutableState<List<XtreamCategory>>, list: List<XtreamCategory>) {
    state.value = list
}

private fun setEpgFilter(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPlayingStream(state: MutableState<XtreamStream?>, stream: XtreamStream?) {
    state.value = stream
}

private fun setEpgMap(
    state: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    map: Map<String, List<XtreamEpgProgramme>>
) {
    state.value = map
    return Unit
}

private fun setCurrentTime(state: MutableLongState, value: Long) {
    state.longValue = value
    return Unit
}

/**
 * Resets the screen for a category pick. The preview stops only when the category actually changes
 * or a search was showing, so picking the current category again keeps the preview playing but
 * still reloads its channels.
 */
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
    val categoryChanged = getSelectedCategory(selectedCategory)?.id != category.id
    val hadSearchQuery = getSearchQuery(searchQuery).isNullOrBlank().not()
    if (categoryChanged || hadSearchQuery) {
        // The player is stopped before the preview is cleared, so nothing keeps playing without a
        // preview.
        controller.stop()
        setPlayingStream(playingStream, null)
    }
    // An empty string, not null, ends the search; both count as no search.
    setSearchQuery(searchQuery, "")
    // Channels are cleared at once so that the old category's rows do not show under the new
    // selection.
    setVisibleStreams(visibleStreams, emptyList())
    setLoadingEpg(loadingEpg, false)
    setEpgFilter(epgFilter, null)
    setSelectedCategory(selectedCategory, category)
    // The increment changes the channel load effect's key even when the category id is unchanged.
    setRefreshCount(refreshCount, getRefreshCount(refreshCount) + 1)
}

internal fun onSearchTextChanged(searchQuery: MutableState<String?>, value: String) {
    setSearchQuery(searchQuery, value)
}

/**
 * Called at the start of each session: no preview, no pending search, and the channel area shows
 * its spinner until the first load finishes.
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

/**
 * Brings the row at index into view and focuses it; a negative index returns at once.
 */
private suspend fun restoreChannelRowFocus(
    listState: LazyListState,
    requester: FocusRequester,
    index: Int,
) {
    if (index < 0) return
    // Scrolls only when the row is not already visible, so a visible row keeps the current scroll
    // position.
    if (!listState.layoutInfo.visibleItemsInfo.any { it.index == index }) {
        listState.scrollToItem(index)
    }

    // Wait briefly for the row to be laid out before requesting focus.
    withTimeoutOrNull(750L) {
        // Waits up to 750 ms for the row to become visible. On timeout it carries on and still
        // requests focus.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.any { it.index == index } }.first { it }
    }
    // Waits one more frame so the row's focus node is attached before the request.
    withFrameNanos { }
    requestBelvaLinExplicitFocus(requester)
}

// Lays out the channel name, the current programme's times, title and progress bar,
// its description, and the next programme.
@Composable
private fun ProgrammeInformation(
    channelName: String,
    programme: XtreamEpgProgramme,
    nextProgramme: XtreamEpgProgramme?,
    nowEpochSeconds: Long,
) {
    // Example: start 1000, end 4600 and now 2800 give a duration of 3600, an elapsed time of 1800
    // and a progress of 0.5. The duration is at least 1, so a zero-length programme cannot divide
    // by zero. Elapsed time is clamped, so the bar is empty before the start and full after the
    // end.
    val duration = (programme.endEpochSeconds - programme.startEpochSeconds).coerceAtLeast(1L)
    val elapsed = (nowEpochSeconds - programme.startEpochSeconds).coerceIn(0L, duration)
    val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = channelName,
                modifier = Modifier.weight(1f),
                color = BelvaLinThemedColor(0xFFD8E2E9),
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "NOW",
                color = BelvaLinThemedColor(0xFF9ED4FA),
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Shown as 24-hour times in the device's default time zone and locale.
        Text(
            text = "${formatProgrammeTime(programme.startEpochSeconds)} – ${formatProgrammeTime(programme.endEpochSeconds)}",
            color = BelvaLinThemedColor(0xFF9ED4FA),
            fontSize = 8.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = programme.title,
            color = BelvaLinThemedColor(0xFFF7FAFC),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.height(5.dp))
        // Track and fill: the inner box takes the progress fraction of the track's width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(BelvaLinThemedColor(0x4E7894A9)),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .fillMaxHeight()
                    .background(BelvaLinThemedColor(0xFF8ACBFA)),
            )
        }
        // A blank description takes no space at all, its spacer included.
        if (programme.description.isNotBlank()) {
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = programme.description,
                color = BelvaLinThemedColor(0xFFC2CED7),
                fontSize = 9.sp,
                lineHeight = 10.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // Pushes the next-programme line to the bottom of the card.
        Spacer(modifier = Modifier.weight(1f))
        if (nextProgramme != null) {
            Text(
                text = "Next ${formatProgrammeTime(nextProgramme.startEpochSeconds)}   ${nextProgramme.title}",
                color = BelvaLinThemedColor(0xFFAFC0CE),
                fontSize = 8.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/** Top tab strip: All Channels + Favorites only (country shortcuts live in the left rail via [LeftRailCountryButton]). */
@Composable
fun LiveTvFilterTabs(
    filterMode: LiveTvFilterMode,
    countryTabCodes: List<String>,
    onAll: () -> Unit,
    onFavorites: () -> Unit,
    allFocusRequester: FocusRequester,
    contextActions: List<BelvaLinContextAction> = emptyList(),
    modifier: Modifier = Modifier
) {
    BelvaLinFilterTabsRow(
        modifier = modifier,
        maxWidth = 72.dp,
        maxHeight = 40.dp
    ) {
        // With no context actions the two fixed tabs show. Otherwise there is one tab per action,
        // marked selected only for the ids "all" and "favorites", and the first tab gets the All
        // focus requester whatever its id.
        if (contextActions.isEmpty()) {
            MediaTabChip(
                text = "All Channels",
                selected = filterMode == LiveTvFilterMode.ALL,
                onClick = onAll,
                modifier = Modifier.focusRequester(allFocusRequester)
            )
            MediaTabChip(
                text = "Favorites",
                selected = filterMode == LiveTvFilterMode.FAVORITES,
                onClick = onFavorites
            )
        } else {
            contextActions.forEachIndexed { index, action ->
                MediaTabChip(
                    text = action.label,
                    selected = (action.id == "all" && filterMode == LiveTvFilterMode.ALL) ||
                            (action.id == "favorites" && filterMode == LiveTvFilterMode.FAVORITES),
                    onClick = action.onClick,
                    modifier = if (index == 0) Modifier.focusRequester(allFocusRequester) else Modifier
                )
            }
        }
    }
}



/**
 * A category rail row with a long-press context menu. Without passed actions, the menu offers to
 * open the category and to pin or unpin it. The recent and favourite rows in this document pass
 * canFavourite false and no actions, so their long press does nothing.
 */
@Composable
fun CategoryItem(
    category: XtreamCategory,
    selected: Boolean,
    isFavourite: Boolean,
    focusRequester: FocusRequester?,
    canFavourite: Boolean,
    onSelect: () -> Unit,
    onToggleFavourite: () -> Unit,
    contextActions: List<BelvaLinContextAction> = emptyList()
) {
    // Keyed on the category id, so a row reused for another category starts with its menu closed.
    var showContextMenu by remember(category.id) { mutableStateOf(false) }
    val actions = if (contextActions.isNotEmpty()) {
        contextActions
    } else {
        // The fallback menu reuses onToggleFavourite for pin toggling, and its label flips with
        // the current favourite state.
        listOf(
            BelvaLinContextAction("open", "Open category", onClick = onSelect),
            BelvaLinContextAction(
                id = "favourite",
                label = if (isFavourite) "Unpin category" else "Pin category",
                onClick = onToggleFavourite
            )
        )
    }
    // A long press opens the menu only when the row can be favourited or has actions; otherwise
    // onLongClick is null.
    BelvaLinCategoryRow(
        title = category.name,
        selected = selected,
        onClick = onSelect,
        focusRequester = focusRequester,
        favourite = isFavourite,
        onLongClick = if (canFavourite || contextActions.isNotEmpty()) {
            { showContextMenu = true }
        } else {
            null
        },
        focusIdentity = category.id
    )
    if (showContextMenu) {
        BelvaLinContextMenu(
            title = category.name,
            actions = actions,
            onDismiss = { showContextMenu = false }
        )
    }
}

// A focusable channel row with number, logo, name, now-playing title and
// favourite/selection markers, plus its context menu.
@OptIn(ExperimentalTvMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun ChannelItem(
    number: Int,
    stream: XtreamStream,
    selected: Boolean,
    favourite: Boolean,
    nowPlayingTitle: String?,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    contextActions: List<BelvaLinContextAction> = emptyList(),
) {
    // Keyed on the stream id, so a row reused for another stream starts with its menu closed. The
    // focus flag is not keyed and is set by the focus callback.
    var showMenu by remember(stream.id) { mutableStateOf(false) }
    val openMenu = { showMenu = true }
    var isFocused by remember { mutableStateOf(false) }
    // Key events reach this handler before the clickable does, and it gets the same click and menu
    // actions as the pointer path.
    val keyHandler = rememberTvSelectKeyHandler(onClick = onClick, onLongClick = openMenu)
    // Focus gets the strongest background and border, selection the next, and otherwise the row
    // has a faint plain fill with no border.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .height(38.dp)
            .testTag("channel:${stream.id}")
            .belvaLinRememberFocus("live-channel:${stream.id}", focusRequester)
            .onFocusChanged(remember { { focusState: FocusState -> isFocused = focusState.isFocused } })
            .clip(BelvaLinShapes.compact)
            .background(if (isFocused) Brush.linearGradient(listOf(BelvaLinThemedColor(0x665F91B5), BelvaLinThemedColor(0x39496982))) else if (selected) Brush.linearGradient(listOf(BelvaLinThemedColor(0x344F718A), BelvaLinThemedColor(0x243E5E75))) else SolidColor(BelvaLinThemedColor(0x142A4659)))
            .border(width = if (isFocused) 1.dp else if (selected) 1.dp else 0.dp, color = if (isFocused) BelvaLinThemedColor(0xAFCBE7F8) else if (selected) BelvaLinThemedColor(0x4B86A8BE) else Color.Transparent, shape = BelvaLinShapes.compact)
            .onPreviewKeyEvent(keyHandler)
            .combinedClickable(onClick = onClick, onLongClick = openMenu)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left accent bar: bright when focused, blue when selected, invisible otherwise.
        Box(Modifier.width(2.dp).height(20.dp).background(when {
            isFocused -> BelvaLinThemedColor(0xFFE6F5FF)
            selected -> BelvaLinThemedColor(0xFF82C7F5)
            else -> Color.Transparent
        }))
        Spacer(Modifier.width(6.dp))
        // Numbers are padded to two digits: 7 shows as "07", while 123 stays "123".
        Text(number.toString().padStart(2, '0'), modifier = Modifier.width(22.dp), color = if (isFocused) BelvaLinThemedColor(0xFFDCEAF4) else BelvaLinThemedColor(0xFF8296A7), fontSize = 8.5.sp, fontWeight = FontWeight.Medium)
        Box(Modifier.size(26.dp).clip(BelvaLinShapes.compact).background(BelvaLinThemedColor(0x68324C60)).border(1.dp, BelvaLinThemedColor(0x376F8EA4), BelvaLinShapes.compact), contentAlignment = Alignment.Center) {
            val logo = stream.iconUrl
            // Without a logo URL, the first letter of the name is shown instead; an empty name
            // gives an empty tile.
            if (!logo.isNullOrBlank()) {
                AsyncImage(model = logo, contentDescription = "${stream.name} logo", modifier = Modifier.fillMaxSize().padding(3.dp), contentScale = ContentScale.Fit)
            } else {
                Text(stream.name.take(1).uppercase(), color = BelvaLinThemedColor(0xFFB5C5D0), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(7.dp))
        Text(stream.name, modifier = Modifier.width(170.dp), color = if (isFocused) Color.White else BelvaLinThemedColor(0xFFE1E8EE), fontSize = 10.sp, fontWeight = if (isFocused || selected) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.width(11.dp))
        // Empty when no programme title is known, but the weighted column still keeps its width.
        Text(nowPlayingTitle.orEmpty(), modifier = Modifier.weight(1f), color = if (isFocused) BelvaLinThemedColor(0xFFD6E8F4) else BelvaLinThemedColor(0xFF91A8B9), fontSize = 9.2.sp, fontWeight = if (isFocused) FontWeight.Medium else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Box(Modifier.width(18.dp), contentAlignment = Alignment.Center) {
            if (favourite) Text("★", color = if (isFocused) Color.White else BelvaLinThemedColor(0xFF9CCEF1), fontSize = 9.5.sp)
        }
        Box(Modifier.width(14.dp), contentAlignment = Alignment.Center) {
            // Selected rows show a dot in place of the chevron.
            if (selected) Box(Modifier.size(5.dp).clip(RoundedCornerShape(50)).background(if (isFocused) Color.White else BelvaLinThemedColor(0xFF8ACBFA)))
            else Text("›", color = if (isFocused) Color.White else BelvaLinThemedColor(0xFF71889A), fontSize = 11.sp)
        }
    }
    // The favourite toggle always comes last, after any passed actions, and runs onLongClick. Its
    // label follows the favourite flag.
    if (showMenu) {
        val closeMenu = { showMenu = false }
        BelvaLinContextMenu(
            title = stream.name,
            actions = contextActions + BelvaLinContextAction("favourite", if (favourite) "Remove from Favourites" else "Add to Favourites", onClick = onLongClick),
            onDismiss = closeMenu,
        )
    }
}

@Composable
private fun LiveTvLoading(text: String) {
    BelvaLinLoadingState(text)
}

// Matches every whitespace-separated term against the name and EPG id; exact name matches
// come first, then names starting with the query, then the rest by lower-cased name.
internal fun searchLiveTvCatalogue(catalogue: List<XtreamStream>, query: String): List<XtreamStream> {
    // Example: " BBC  One " gives the tokens bbc and one. Every token must occur in the name or
    // the EPG id, in any order.
    val tokens = query.trim().lowercase(Locale.getDefault()).split(Regex("""\s+""")).filter(String::isNotBlank)
    if (tokens.isEmpty()) return emptyList()
    // A stream named "One BBC" matches as well; the ranking below puts it after exact and prefix
    // name matches.
    return catalogue.asSequence().filter { stream ->
        val searchable = "${stream.name} ${stream.epgChannelId.orEmpty()}".lowercase(Locale.getDefault())
        tokens.all(searchable::contains)
    }.sortedWith(
        compareBy<XtreamStream> { stream ->
            val name = stream.name.lowercase(Locale.getDefault())
            when {
                // Ranking uses the whole query, not the tokens. For the query "bbc one", "BBC One"
                // ranks 0, "BBC One HD" ranks 1 and "One BBC" ranks 2, and ties are sorted by
                // lower-cased name.
                name == query.lowercase(Locale.getDefault()) -> 0
                name.startsWith(query.lowercase(Locale.getDefault())) -> 1
                else -> 2
            }
        }.thenBy { it.name.lowercase(Locale.getDefault()) }
    ).toList()
}

@Composable
private fun LiveTvError(message: String) {
    // A message beginning with "Connect", in any case, shows as information. Any other message,
    // including the load failure set in LiveTvContent, shows as an error.
    BelvaLinContentStateMessage(
        title = "Live TV unavailable",
        message = message,
        kind = if (message.startsWith("Connect", ignoreCase = true)) BelvaLinContentStateKind.INFO else BelvaLinContentStateKind.ERROR
    )
}

/**
 * Seconds become milliseconds for Date, and any formatting exception gives "--:--".
 */
private fun formatProgrammeTime(epochSeconds: Long): String {
    return try {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1_000L))
    } catch (e: Exception) {
        "--:--"
    }
}

/**
 * Hands the chosen stream and its list to the play callback unchanged.
 */
internal fun invokeStreamCallback(onPlay: (XtreamStream, List<XtreamStream>) -> Unit, stream: XtreamStream, streams: List<XtreamStream>) {
    onPlay(stream, streams)
}

internal fun addStreamItems(
    streams: List<XtreamStream>,
    onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit,
    libraryController: BelvaLinTvLibraryController?,
    groupDialogChannelState: MutableState<XtreamStream?>,
    groupDialogIdState: MutableState<String?>,
    showGroupsState: MutableState<Boolean>,
    requester: FocusRequester,
    previewStreamState: MutableState<XtreamStream?>,
    scope: CoroutineScope,
    favouritesState: MutableState<BelvaLinFavourites>,
    store: BelvaLinFavouriteStore,
    session: XtreamSession,
    selectedCategoryState: MutableState<XtreamCategory?>,
    channelsState: MutableState<List<XtreamStream>>,
    categoriesState: MutableState<List<XtreamCategory>>,
    channelGuideProgrammesState: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    nowEpochSecondsState: MutableLongState,
    favouriteFeedbackState: MutableState<String?>,
    liveTvList: LazyListScope
) {
    // Rows are keyed by stream id, and LazyColumn rejects duplicate keys, so each id may appear
    // only once in the list.
    liveTvList.itemsIndexed(streams, key = { _, stream -> stream.id }) { index, stream ->
        LiveTvChannelItemContent(streams, onPlayChannel, streams, libraryController, groupDialogChannelState, groupDialogIdState, showGroupsState, requester, previewStreamState, scope, favouritesState, store, session, selectedCategoryState, channelsState, categoriesState, channelGuideProgrammesState, nowEpochSecondsState, favouriteFeedbackState)
            .invoke(this, index)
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
    groupDialogChannelState: MutableState<XtreamStream?>,
    groupDialogIdState: MutableState<String?>,
    showGroupsState: MutableState<Boolean>,
    scope: CoroutineScope,
    groupStore: BelvaLinChannelGroupStore,
    session: XtreamSession,
    groupProfileId: String?,
    favouriteFeedbackState: MutableState<String?>,
    favouriteStore: BelvaLinFavouriteStore,
    liveTvList: LazyListScope
) {
    // Rail order: recent channels, favourite channels, custom groups under a heading, then
    // provider categories under a second heading when groups exist.
    if (recentStreamsState.value.isNotEmpty()) {
        // Shown only when recent channels exist, and then it takes the first-row focus requester.
        liveTvList.item(key = "__belvalin_recent_channels__") {
            recentChannelsItem(recentCategory, requester, onCategorySelected, selectedCategoryState, this)
        }
    }
    // Depends on favourite channels, not on favourite categories.
    if (getFavourites(favouritesState).channels.isNotEmpty()) {
        liveTvList.item(key = "__belvalin_favourite_channels__") {
            favouriteChannelsItem(favouritesCategory, requester, onCategorySelected, selectedCategoryState, recentStreamsState, this)
        }
    }
    if (getChannelGroups(customGroupsState).isNotEmpty()) {
        liveTvList.item(key = "custom-groups-heading") {
            BasicText(text = "Custom groups")
        }
    }
    val groups = getChannelGroups(customGroupsState)
    // Groups are keyed by id, so group ids must be unique within the list.
    liveTvList.itemsIndexed(groups, key = { _, group -> group.id }) { index, group ->
        LiveTvGroupItemContent(groups, requester, onCategorySelected, groupDialogChannelState, groupDialogIdState, showGroupsState, scope, customGroupsState, groupStore, session, groupProfileId, selectedCategoryState, recentStreamsState, favouritesState, favouriteFeedbackState)
            .invoke(this, index)
    }
    // The provider heading only separates the lists when custom groups are shown above it.
    if (getChannelGroups(customGroupsState).isNotEmpty()) {
        liveTvList.item(key = "provider-groups-heading") {
            BasicText(text = "Provider groups")
        }
    }
    // Provider categories are keyed by id; the caller has already applied the preferences and the
    // filter mode.
    liveTvList.itemsIndexed(categories, key = { _, category -> category.id }) { index, category ->
        LiveTvCategoryItemContent(categories, requester, onCategorySelected, scope, favouritesState, favouriteStore, session, customGroupsState, recentStreamsState, selectedCategoryState, favouriteFeedbackState)
            .invoke(this, index)
    }
}

/**
 * Rail row for recent channels. It is never marked as favourite, has no long-press menu, and its
 * favourite toggle does nothing.
 */
@Composable
internal fun recentChannelsItem(
    category: XtreamCategory,
    requester: FocusRequester,
    onCategorySelected: (XtreamCategory) -> Unit,
    selectedCategoryState: MutableState<XtreamCategory?>,
    item: LazyItemScope
) {
    val selected = getSelectedCategory(selectedCategoryState)
    // Selection is decided by the sentinel id, so any category object with that id counts as
    // selected.
    val isSelected = selected?.id == "__belvalin_recent_channels__"
    CategoryItem(
        category,
        isSelected,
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

/**
 * Always drawn with the favourite marker; like the recent row, it has no long-press menu.
 */
@Composable
internal fun favouriteChannelsItem(
    category: XtreamCategory,
    requester: FocusRequester,
    onCategorySelected: (XtreamCategory) -> Unit,
    selectedCategoryState: MutableState<XtreamCategory?>,
    recentStreamsState: MutableState<List<XtreamStream>>,
    item: LazyItemScope
) {
    val selected = getSelectedCategory(selectedCategoryState)
    val isSelected = selected?.id == "__belvalin_favourite_channels__"
    // Favourites take the initial focus only when there is no recent channels row above them.
    val focusRequester = if (recentStreamsState.value.isEmpty()) requester else null
    CategoryItem(
        category,
        isSelected,
        true,
        focusRequester,
        false,
        {
            onCategorySelected(category)
        },
        {
        }
    )
}

/**
 * Applies the groups dialog's result. When a group is selected, the selection is rebuilt from the
 * updated list, so a renamed group shows its new name. A removed group falls back to the first
 * remaining group, then to the first provider category.
 */
internal fun onGroupsUpdated(
    categories: List<XtreamCategory>,
    groupsState: MutableState<List<BelvaLinChannelGroup>>,
    selectedCategoryState: MutableState<XtreamCategory?>,
    streamsState: MutableState<List<XtreamStream>>,
    updated: List<BelvaLinChannelGroup>
) {
    setChannelGroups(groupsState, updated)
    val category = getSelectedCategory(selectedCategoryState)
    var found: BelvaLinChannelGroup? = null
    // A provider or built-in selection is left untouched, but storing the new list still changes a
    // key of the channel load effect, so the channels reload.
    if (BelvaLinChannelGroup.isGroup(category?.id)) {
        val iterator = updated.iterator()
        while (iterator.hasNext()) {
            val group = iterator.next()
            if (group.id == getSelectedCategory(selectedCategoryState)?.id) {
                found = group
                break
            }
        }
        val group = found
        val nextCategory: XtreamCategory?
        if (group != null) {
            // A fresh category object with the same id. The load effect's id key is unchanged, but
            // the group list key makes it run again.
            nextCategory = XtreamCategory(group.id, group.name)
        } else {
            // The selected group is gone: fall back to the first group, then the first provider category.
            val firstGroup = updated.firstOrNull()
            nextCategory = if (firstGroup != null) XtreamCategory(firstGroup.id, firstGroup.name) else categories.firstOrNull()
        }
        setSelectedCategory(selectedCategoryState, nextCategory)
        // With no groups and no provider categories the selection becomes null. The load effect
        // then returns early, so the channels are cleared here.
        if (getSelectedCategory(selectedCategoryState) == null) {
            setVisibleStreams(streamsState, emptyList())
        }
    }
}

/**
 * Closes the groups dialog.
 */
private fun clearFlag(state: MutableState<Boolean>) {
    state.value = false
}

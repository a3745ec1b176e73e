/*
 * Renders the Live TV programme guide: a toolbar, a preview panel, a category column, and a
 * channel column whose rows show three hours of an 18-hour programme window. TvGuideContent holds
 * all state, and its LaunchedEffects chain the loading: the session loads categories, the selected
 * category loads channels, and the channel list loads programme data, each step clearing the state
 * below it. A cursor time, moved with Left and Right, picks the programme used by the preview, OK,
 * Details and the menus, and it also sets where the visible timeline starts. Top-level helpers
 * take the same MutableState holders, so click handlers built elsewhere can change selection,
 * cursor and pane focus.
 */
package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.emptySet
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.BelvaLinProfileStore
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.FavouriteCategory
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamGuideClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.applyBelvaLinIptvCategoryPreferences
import uk.co.belvalin.deployment.BelvaLinFeatures

/**
 * Guide data is fetched again whenever nowEpochSeconds / 300 changes, which happens once in each
 * new five-minute bucket.
 */
private const val EPG_REVALIDATE_SECONDS = 300L

private const val GUIDE_FUTURE_LIMIT_MINUTES = 2880L

private const val GUIDE_HEADER_STEP_MINUTES = 30L

/**
 * Step size for Left and Right when no programme boundary applies, and the alignment unit for the
 * visible timeline start.
 */
private const val GUIDE_STEP_MINUTES = 30L

/**
 * Span of time one viewport shows; the visible start is placed 90 minutes, half of this span,
 * before the cursor.
 */
private const val GUIDE_VIEWPORT_MINUTES = 180L

/**
 * Span of the loaded window in minutes, which is 18 hours. The window starts a third of the span,
 * 360 minutes, before now, which leaves 12 hours ahead.
 */
private const val GUIDE_WINDOW_MINUTES = 1080L

/**
 * Id of the synthetic favourites row. updateFavourites repeats this literal, so the two must stay
 * equal.
 */
private const val TV_GUIDE_FAVOURITES_ID = "__belvalin_tv_guide_favourites__"

private val GuideCategoryWidth = 138.dp

/**
 * Width of the channel block in both the rows and the header, so the timelines of both start at
 * the same x offset.
 */
private val GuideChannelWidth = 154.dp

/**
 * Viewport width for three hours of timeline; the header and every channel row use this width.
 */
private val GuideTimelineViewportWidth = 604.dp

/**
 * Six viewports of 180 minutes span 1080 minutes, the same span as the loaded window, so one
 * viewport width shows 3 hours.
 */
private val GuideTimelineContentWidth = GuideTimelineViewportWidth * 6f

/**
 * Stateful guide screen. From the caller it takes the session, the full-screen flags and the
 * shared player controller. It reports out through onPlayStream, which gets the chosen stream plus
 * the current channel list, and through onChannelGroupReady. All other state is local, and most of
 * it resets when the session changes.
 */
@Composable
fun TvGuideContent(
    session: XtreamSession?,
    isFullScreen: Boolean = false,
    activeFullScreenStream: XtreamStream? = null,
    playbackAllowed: Boolean = true,
    playerController: LiveTvPlayerController,
    onChannelGroupReady: (List<XtreamStream>) -> Unit = {},
    onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
) {
    // Without a session nothing can load, so only a prompt is shown and no state or effects are
    // set up. The text starts with "Connect", which TvGuideMessage maps to its account-required
    // title.
    if (session == null) {
        TvGuideMessage("Connect an IPTV account from Accounts.")
        return
    }
    val context = LocalContext.current
    // rememberUpdatedState lets the long-running session effect read the current full-screen flag
    // when its load finishes, instead of the value captured when the load started.
    val fullScreenActive by rememberUpdatedState(isFullScreen)
    val scope = rememberCoroutineScope()
    val features = LocalBelvaLinFeatures.current
    val programmeReminders = LocalProgrammeReminders.current
    val tvLibrary = LocalTvLibrary.current
    // Kept as a raw holder, besides the delegate below, so top-level helpers such as
    // showProgrammeDetails and clearProgramme can open and close the details dialog. Most state
    // here is keyed on session, so switching account resets it.
    val programmeDetailsState = remember(session) { mutableStateOf<Pair<XtreamStream, XtreamEpgProgramme>?>(null) }
    var programmeDetails by programmeDetailsState
    var remindersOpen by remember(session) { mutableStateOf(false) }
    // Reminder start times per channel, used to mark reminded programmes in the grid.
    val remindedStartsByChannel = remember(programmeReminders?.entries) {
        (programmeReminders?.entries ?: emptyList())
            .groupBy { it.channelId }
            .mapValues { (_, reminders) -> reminders.mapTo(HashSet()) { it.startEpochSeconds } }
    }
    // One store per context; groups are loaded and saved through it for each session and profile.
    val groupStore = remember(context) { BelvaLinChannelGroupStore(context) }
    // Groups are scoped to the active profile only when profiles are enabled; otherwise the id is
    // null. The value is read once per session, so a profile switch with no session change keeps
    // the old id.
    val groupProfileId = remember(session) {
        val profileState = BelvaLinProfileStore(context).loadState()
        if (profileState.enabled) profileState.activeProfileId else null
    }
    // Read once per session. The preview player is enabled only when this setting is on,
    // playbackAllowed is true and the guide is not full screen.
    val livePreviewEnabled = remember(session) {
        BelvaLinSettingsStore(context).loadLivePreviewEnabled()
    }
    // Keyed on the profile as well as the session. The session effect fills it, and updateGroups
    // replaces it after each edit.
    var groups by remember(session, groupProfileId) { mutableStateOf<List<BelvaLinChannelGroup>>(emptyList()) }
    var groupsDialogOpen by remember(session) { mutableStateOf(false) }
    // Set just before the groups dialog opens: a stream comes from Add to channel group, a group
    // id comes from Edit group, and Your groups clears both.
    var groupDialogStream by remember(session) { mutableStateOf<XtreamStream?>(null) }
    var groupDialogGroupId by remember(session) { mutableStateOf<String?>(null) }
    // Non-null while a category or channel context menu is open; each menu closes by clearing its
    // own variable.
    var categoryMenu by remember(session) { mutableStateOf<XtreamCategory?>(null) }
    var channelMenu by remember(session) { mutableStateOf<XtreamStream?>(null) }
    // Not keyed on session, because each store call takes the session as an argument.
    val favouriteStore = remember { BelvaLinFavouriteStore(context.applicationContext) }
    val categoryStore = remember { BelvaLinIptvCategoryStore(context.applicationContext) }
    // Loaded eagerly so the first composition already orders categories; the session effect loads
    // it again.
    var categoryPreferences by remember(session) {
        mutableStateOf(categoryStore.load(session, BelvaLinIptvCategorySection.LIVE_TV))
    }
    // Three focus targets: the category column, the guide column and the Jump to Now button. The
    // Up key reaches the button from the top row of either column.
    val categoryFocus = remember { FocusRequester() }
    val guideFocus = remember { FocusRequester() }
    val jumpToNowFocus = remember { FocusRequester() }
    val categoryListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    // Filled by the session effect. Toggles made through the menus come back from the store via
    // updateFavourites.
    var favourites by remember(session) { mutableStateOf(BelvaLinFavourites()) }
    var categories by remember(session) { mutableStateOf<List<XtreamCategory>>(emptyList()) }
    // Selection is held as an index into orderedCategories, not as an id, so any change to that
    // list's order must re-map it, as updateGroups and updateFavourites do.
    val selectedCategoryIndexState = remember(session) { mutableStateOf(0) }
    var selectedCategoryIndex by selectedCategoryIndexState
    // The raw holders for channels, channel index, pane flag and clock values are handed to
    // top-level helpers and click factories, which read and write them from outside this
    // composable.
    val channelsState = remember(session) { mutableStateOf<List<XtreamStream>>(emptyList()) }
    var channels by channelsState
    // Id of the category whose channels were loaded last. The channel effect compares it with the
    // selected category to tell a new category from a reload of the same one.
    var loadedPlaybackCategoryId by remember(session) { mutableStateOf<String?>(null) }
    val selectedChannelIndexState = remember(session) { mutableStateOf(0) }
    var selectedChannelIndex by selectedChannelIndexState
    val programmesByStreamIdState = remember(session) {
        mutableStateOf<Map<String, List<XtreamEpgProgramme>>>(emptyMap())
    }
    var programmesByStreamId by programmesByStreamIdState
    // Starts as true, so the category column shows a spinner until the first load finishes.
    var categoriesLoading by remember(session) { mutableStateOf(true) }
    var channelsLoading by remember(session) { mutableStateOf(false) }
    var guideLoading by remember(session) { mutableStateOf(false) }
    var errorMessage by remember(session) { mutableStateOf<String?>(null) }
    val guidePaneActiveState = remember(session) { mutableStateOf(false) }
    var guidePaneActive by guidePaneActiveState
    // Wall clock in epoch seconds, refreshed every 30 seconds by the clock effect. It is not keyed
    // on session, so it survives account changes.
    val nowEpochSecondsState = remember { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    var nowEpochSeconds by nowEpochSecondsState
    // Changes every few minutes so the guide data is refetched periodically.
    val epgRevalidateBucket = nowEpochSeconds / EPG_REVALIDATE_SECONDS
    // Cursor time in epoch seconds. It selects selectedProgramme and is the pivot for
    // visibleStartEpochSeconds.
    val cursorEpochSecondsState = remember(session) { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    var cursorEpochSeconds by cursorEpochSecondsState
    // Start of the loaded window is now minus 21_600 seconds, floored to a multiple of 1800. For
    // example, now = 1_000_000 gives 978_400, whose remainder of 1_000 is removed to give 977_400.
    val windowStartEpochSecondsState = remember(session) {
        mutableLongStateOf(roundToHalfHour(System.currentTimeMillis() / 1000L - (GUIDE_WINDOW_MINUTES * 60L) / 3L))
    }
    var windowStartEpochSeconds by windowStartEpochSecondsState
    // Synthetic category for favourite channels. Its id never comes from the server, and the
    // channel effect and the menus recognise this row by its id.
    val favouritesCategory = remember { XtreamCategory(TV_GUIDE_FAVOURITES_ID, "Favourite Channels") }
    // Display order: first the favourites row, when the feature is on and at least one channel is
    // a favourite; then the user's groups; then the server categories, arranged by the saved
    // preferences with the pinned ids passed in. updateFavourites rebuilds this same order, so the
    // two must change together.
    val orderedCategories = remember(
        categories,
        categoryPreferences,
        favourites.categories,
        favourites.channels,
        groups,
        features.favourites,
    ) {
        val pinnedCategoryIds = favourites.categories.map { it.id }.toSet()
        val arranged = applyBelvaLinIptvCategoryPreferences(categories, categoryPreferences, pinnedCategoryIds)
        buildList {
            if (features.favourites && favourites.channels.isNotEmpty()) {
                add(favouritesCategory)
            }
            addAll(groups.map { XtreamCategory(it.id, it.name) })
            addAll(arranged)
        }
    }
    // Indices can point past the end of a list for a moment after a reload, so getOrNull gives
    // null instead of throwing.
    val selectedCategory = orderedCategories.getOrNull(selectedCategoryIndex)
    val selectedStream = channels.getOrNull(selectedChannelIndex)
    // Programme under the cursor on the selected channel; it feeds the preview panel, the Details
    // button and the OK key.
    val selectedProgramme = selectedStream?.let {
        programmeAt(programmesByStreamId[it.id] ?: emptyList(), cursorEpochSeconds)
    }

    // Local wrapper, so key handlers and menus can call the shared helper without passing every
    // state holder.
    fun enterGuidePane() {
        enterGuidePane(
            channelsState,
            guidePaneActiveState,
            selectedChannelIndexState,
            nowEpochSecondsState,
            cursorEpochSecondsState,
            windowStartEpochSecondsState,
            guideFocus,
        )
    }

    // Steps the cursor one programme at a time. Right jumps to the end of the programme under the
    // cursor, which is where the next one starts, because ranges are half-open. Left jumps to the
    // start of the last programme that ends at or before the current one's start, which relies on
    // the list being in time order. With nothing to step to, the cursor moves 30 minutes. Example:
    // cursor at 20:15 inside 20:00–21:00 moves right to 21:00, or left to 19:30 if a 19:30–20:00
    // programme exists.
    fun moveGuideTime(stream: XtreamStream?, direction: Int) {
        val programmes = stream?.let { programmesByStreamId[it.id] }.orEmpty()
        val current = programmeAt(programmes, cursorEpochSeconds)
        val target = if (direction > 0) {
            current?.endEpochSeconds ?: (cursorEpochSeconds + GUIDE_STEP_MINUTES * 60L)
        } else {
            programmes.lastOrNull { it.endEpochSeconds <= (current?.startEpochSeconds ?: cursorEpochSeconds) }
                ?.startEpochSeconds ?: (cursorEpochSeconds - GUIDE_STEP_MINUTES * 60L)
        }
        // The target is clamped to the loaded window. The upper bound is one second before the
        // window ends, so the cursor never sits on the exclusive end.
        cursorEpochSeconds = target.coerceIn(
            windowStartEpochSeconds,
            windowStartEpochSeconds + GUIDE_WINDOW_MINUTES * 60L - 1L,
        )
    }

    // The selected id is read before groups is replaced, because orderedCategories still reflects
    // the old list until recomposition. A selected group's new index is its position in the new
    // list, plus one when the favourites row leads the list; a selected server category shifts by
    // the change in group count. That offset must match the order built in orderedCategories.
    fun updateGroups(updated: List<BelvaLinChannelGroup>) {
        val selectedId = orderedCategories.getOrNull(selectedCategoryIndex)?.id
        val previousGroupCount = groups.size
        groups = updated
        // Worked example: with the favourites row shown and two groups, a server category at index
        // 4 is selected. Adding a group gives 4 + (3 - 2) = 5, so the same category stays
        // selected.
        val favouritesOffset = if (features.favourites && favourites.channels.isNotEmpty()) 1 else 0
        val groupIndex = updated.indexOfFirst { it.id == selectedId }
        if (groupIndex >= 0) {
            selectedCategoryIndex = favouritesOffset + groupIndex
        } else if (selectedId != null && selectedCategoryIndex >= favouritesOffset + previousGroupCount) {
            selectedCategoryIndex += updated.size - previousGroupCount
        }
    }

    // The favourites row comes and goes with the first and last favourite channel, so the selected
    // row is followed to its new index.
    fun updateFavourites(updated: BelvaLinFavourites) {
        // Passes the current order and selection so the helper can find the selected row in the
        // order built with the new favourites.
        updateFavourites(
            orderedCategories,
            { selectedCategoryIndex = it },
            selectedCategoryIndex,
            features,
            groups,
            categories,
            categoryPreferences,
            { favourites = it },
            updated,
        )
    }

    // Runs once per session. Favourites, category preferences and groups come from local stores,
    // then the categories come from the server. A group load failure falls back to no groups, but
    // cancellation is rethrown, so leaving the composition or changing session still stops the
    // coroutine. The category index is reset to 0 only when the categories load successfully.
    LaunchedEffect(session) {
        categoriesLoading = true
        errorMessage = null
        favourites = favouriteStore.load(session)
        categoryPreferences = categoryStore.load(session, BelvaLinIptvCategorySection.LIVE_TV)
        groups = try {
            groupStore.load(session, groupProfileId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        XtreamContentRepository.getLiveCategories(context, session)
            .onSuccess {
                categories = it
                selectedCategoryIndex = 0
            }
            .onFailure { errorMessage = it.message ?: "Unable to retrieve Live TV categories." }
        // Focus goes to the categories only when not full screen, so a load finishing in the
        // background does not take focus from the player.
        categoriesLoading = false
        if (!fullScreenActive) {
            requestBelvaLinFocusAfterComposition(categoryFocus)
        }
    }

    LaunchedEffect(guidePaneActive, isFullScreen) {
        // Runs whenever the pane becomes active, or full screen ends while the pane is active; in
        // full screen the player keeps focus. This request comes on top of the one enterGuidePane
        // makes at once.
        if (!guidePaneActive || isFullScreen) return@LaunchedEffect
        // Let the guide pane settle for a few frames before moving focus into it.
        repeat(3) { withFrameNanos { } }
        requestBelvaLinExplicitFocus(guideFocus)
    }

    // Keeps the guide in step with the stream playing full screen. If that stream is in the loaded
    // list, only the channel index moves. Otherwise the category switches to the stream's own
    // category, unless the selected row is that category, or a group or favourites row that holds
    // the stream. The channel effect then loads that list, and this effect runs again on the new
    // channels to select the stream.
    LaunchedEffect(activeFullScreenStream, channels, orderedCategories, selectedCategory?.id, groups, favourites) {
        val stream = activeFullScreenStream ?: return@LaunchedEffect
        val channelIndex = channels.indexOfFirst { it.id == stream.id }
        if (channelIndex >= 0) {
            selectedChannelIndex = channelIndex
        } else if (selectedCategory?.id != stream.categoryId) {
            val group = groups.firstOrNull { it.id == selectedCategory?.id }
            val inSelectedGroup = group?.channelIds?.contains(stream.id) == true
            val inSelectedFavourites = selectedCategory?.id == TV_GUIDE_FAVOURITES_ID &&
                favourites.isChannelFavourite(stream.id)
            if (!inSelectedGroup && !inSelectedFavourites) {
                val categoryIndex = orderedCategories.indexOfFirst { it.id == stream.categoryId }
                if (categoryIndex >= 0) {
                    selectedCategoryIndex = categoryIndex
                }
            }
        }
    }

    // These values decide when channels reload. One is the category id. Another is the favourites
    // list, but only while the favourites row is selected, so favouriting a channel elsewhere does
    // not reload. The last is the selected group's channel ids, so editing the open group reloads
    // it.
    val selectedCategoryId = selectedCategory?.id
    val favouriteChannelsKey = if (selectedCategory?.id == TV_GUIDE_FAVOURITES_ID) favourites.channels else null
    val selectedGroupChannelIds = groups.firstOrNull { it.id == selectedCategory?.id }?.channelIds
    LaunchedEffect(session, selectedCategoryId, favouriteChannelsKey, selectedGroupChannelIds) {
        val category = selectedCategory ?: return@LaunchedEffect
        // Moving to another category in the windowed guide stops the preview player, while in full
        // screen playback continues. The first load, when nothing had been loaded yet, never stops
        // it.
        if (!isFullScreen && loadedPlaybackCategoryId != null && loadedPlaybackCategoryId != category.id) {
            playerController.stop()
        }
        // Keep the selected channel only when the same category is reloaded.
        var restoreStreamId = selectedStream?.id
        if (loadedPlaybackCategoryId != category.id) {
            restoreStreamId = null
        }
        // Recorded before the load, so a later run for the same category, such as one after a
        // group edit, counts as a reload and keeps the selected channel.
        loadedPlaybackCategoryId = category.id
        channelsLoading = true
        // Old channels and programmes are cleared first, so rows from the previous category are
        // not shown, and the EPG effect sees an empty list until the new one arrives.
        channels = emptyList()
        programmesByStreamId = emptyMap()
        errorMessage = null
        selectedChannelIndex = 0
        // There are three sources. Favourites are built locally from saved entries with no network
        // call. Server categories fetch their own streams. A user group fetches every live stream,
        // then keeps the group's ids in the group's order and drops any id the server no longer
        // lists.
        if (category.id == TV_GUIDE_FAVOURITES_ID) {
            channels = favourites.channels.map { it.toXtreamStream() }
        } else if (!BelvaLinChannelGroup.isGroup(category.id)) {
            XtreamContentRepository.getLiveStreams(context, session, category.id)
                .onSuccess { channels = it }
                .onFailure {
                    channels = emptyList()
                    errorMessage = it.message ?: "Unable to retrieve channels."
                }
        } else {
            val group = groups.firstOrNull { it.id == category.id }
            XtreamContentRepository.getAllLiveStreams(context, session)
                .onSuccess { allStreams ->
                    channels = withContext(Dispatchers.Default) {
                        val streamsById = allStreams.associateBy { it.id }
                        group?.channelIds.orEmpty().mapNotNull { streamsById[it] }
                    }
                }
                .onFailure { errorMessage = "Unable to load this channel group." }
        }
        // Reselects the remembered stream. When there is none, or it is gone, indexOfFirst returns
        // -1 and the index falls back to 0.
        selectedChannelIndex = channels.indexOfFirst { it.id == restoreStreamId }.coerceAtLeast(0)
        channelsLoading = false
    }

    // In full screen, the channel list is reported upward only once it contains the playing
    // stream, so the caller gets the list that stream belongs to.
    LaunchedEffect(isFullScreen, activeFullScreenStream?.id, channels) {
        if (isFullScreen && channels.any { it.id == activeFullScreenStream?.id }) {
            onChannelGroupReady(channels)
        }
    }

    // Fetches programmes again whenever the channel list changes or the revalidate bucket changes.
    // With the 30-second clock and 300-second buckets, a list that stays the same is refreshed
    // about every five minutes.
    LaunchedEffect(session, channels, epgRevalidateBucket) {
        if (channels.isEmpty()) {
            programmesByStreamId = emptyMap()
            guideLoading = false
            return@LaunchedEffect
        }
        guideLoading = true
        XtreamGuideClient.getProgrammesForStreams(context, session, channels)
            .onSuccess {
                programmesByStreamId = it
                errorMessage = null
            }
            .onFailure {
                // A failed refresh quietly keeps the previous data; the error is shown only when
                // there is nothing to display.
                if (programmesByStreamId.isEmpty()) {
                    errorMessage = it.message ?: "The TV Guide could not be loaded."
                }
            }
        guideLoading = false
    }

    // Scrolls to the selection on every index change; the clamp covers an index left over from a
    // longer list.
    LaunchedEffect(selectedCategoryIndex) {
        if (orderedCategories.isNotEmpty()) {
            categoryListState.scrollToItem(selectedCategoryIndex.coerceIn(0, orderedCategories.lastIndex))
        }
    }

    // Also keyed on the size, so the scroll runs again once a newly loaded list has rows, even if
    // the index did not change.
    LaunchedEffect(selectedChannelIndex, channels.size) {
        if (channels.isNotEmpty()) {
            channelListState.scrollToItem(selectedChannelIndex.coerceIn(0, channels.lastIndex))
        }
    }

    // While the pane is active, moves the cursor onto the selected channel's schedule, counting
    // only programmes that have not ended. Example: cursor at 23:30 with upcoming 20:00–21:00 and
    // 21:00–22:00. Neither covers or ends after 23:30, so the last one is chosen and the cursor
    // becomes max(now, 21:00:01). The cursor never moves before now, and a channel with no
    // upcoming data leaves it untouched.
    LaunchedEffect(selectedChannelIndex, programmesByStreamId, guidePaneActive) {
        if (!guidePaneActive) return@LaunchedEffect
        val stream = channels.getOrNull(selectedChannelIndex) ?: return@LaunchedEffect
        val upcoming = (programmesByStreamId[stream.id] ?: emptyList())
            .filter { it.endEpochSeconds > nowEpochSeconds }
        if (upcoming.isNotEmpty()) {
            // Leave the cursor alone while it already sits on one of this channel's programmes.
            if (upcoming.any { cursorEpochSeconds >= it.startEpochSeconds && cursorEpochSeconds < it.endEpochSeconds }) {
                return@LaunchedEffect
            }
            val next = upcoming.firstOrNull { it.endEpochSeconds > cursorEpochSeconds } ?: upcoming.last()
            cursorEpochSeconds = max(nowEpochSeconds, next.startEpochSeconds + 1L)
        }
    }

    // Clock tick; the loop ends when the composable leaves the composition, because that cancels
    // the effect.
    LaunchedEffect(Unit) {
        while (true) {
            nowEpochSeconds = System.currentTimeMillis() / 1000L
            delay(30_000L)
        }
    }

    // Left edge of the visible timeline: half an hour aligned, kept inside the loaded window.
    val visibleStartEpochSeconds = (
        (cursorEpochSeconds - GUIDE_VIEWPORT_MINUTES * 60L / 2L) / (GUIDE_STEP_MINUTES * 60L) * (GUIDE_STEP_MINUTES * 60L)
        ).coerceIn(
            windowStartEpochSeconds,
            windowStartEpochSeconds + (GUIDE_WINDOW_MINUTES - GUIDE_VIEWPORT_MINUTES) * 60L,
        )

    // Back is intercepted only while the guide pane is active; otherwise it passes to outer
    // handlers.
    BackHandler(enabled = guidePaneActive) {
        guidePaneActive = false
        requestBelvaLinExplicitFocus(categoryFocus)
    }

    // Two select-key actions for the category column: entering the guide, and opening the category
    // menu for the selected row. rememberTvSelectKeyHandler decides which action a press triggers.
    val categorySelect = rememberTvSelectKeyHandler(
        { enterGuidePane() },
        { categoryMenu = selectedCategory },
    )
    // OK on a programme that starts in the future opens its details instead of tuning. A current
    // or past programme, or no programme at all, plays the channel and passes the whole channel
    // list.
    val guideSelect = rememberTvSelectKeyHandler(
        {
            val stream = selectedStream
            if (stream != null) {
                val programme = selectedProgramme
                if (programme != null && programme.startEpochSeconds > System.currentTimeMillis() / 1000L) {
                    programmeDetails = stream to programme
                } else {
                    onPlayStream(stream, channels)
                }
            }
        },
        { channelMenu = selectedStream },
    )

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The hint text follows the active column, so it switches with guidePaneActive.
            Text(
                text = if (guidePaneActive) {
                    "\u2191 / \u2193 channel   \u2022   \u2190 / \u2192 programme   \u2022   OK watch / details   \u2022   Hold OK actions"
                } else {
                    "\u2191 / \u2193 category   \u2022   \u2192 / OK open guide"
                },
                modifier = Modifier.weight(1f),
                color = tertiaryText,
                fontSize = 8.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            // Shows the cursor's date and time, not the wall clock.
            Text(
                text = formatGuideHeaderDate(cursorEpochSeconds),
                color = accentText,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.width(10.dp))
            // Catch-up and recording controls appear only when a library controller is provided.
            if (tvLibrary != null) {
                // Catch-up is disabled when there is no selected stream or its tvArchiveDays is 0.
                BelvaLinActionButton(
                    "Catch-up",
                    onClick = { selectedStream?.let { openCatchUp(tvLibrary, it) } },
                    modifier = Modifier.focusProperties { down = guideFocus },
                    enabled = selectedStream != null && selectedStream.tvArchiveDays != 0,
                    height = 28.dp,
                    horizontalPadding = 9.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            // Enabled only when a programme sits under the cursor. Down from this button, and from
            // Catch-up and Reminders, moves focus into the guide column.
            BelvaLinActionButton(
                "Details",
                onClick = { showProgrammeDetails(selectedStream, selectedProgramme, programmeDetailsState) },
                modifier = Modifier.focusProperties { down = guideFocus },
                enabled = selectedProgramme != null,
                height = 28.dp,
                horizontalPadding = 9.dp,
            )
            Spacer(Modifier.width(8.dp))
            if (programmeReminders != null) {
                // Only reminders whose programme has not ended yet count towards the label.
                val activeReminderCount = programmeReminders.entries.count { it.endEpochSeconds > nowEpochSeconds }
                BelvaLinActionButton(
                    "Reminders \u00b7 $activeReminderCount",
                    onClick = { remindersOpen = true },
                    modifier = Modifier.focusProperties { down = guideFocus },
                    height = 28.dp,
                    horizontalPadding = 9.dp,
                    testTag = "programme-reminders",
                )
                Spacer(Modifier.width(8.dp))
            }
            // Both the stream and the group are cleared before opening, so neither is carried over
            // from an earlier menu action. Down from this button goes to the categories.
            BelvaLinActionButton(
                "Your groups",
                onClick = {
                    groupDialogStream = null
                    groupDialogGroupId = null
                    groupsDialogOpen = true
                },
                modifier = Modifier.focusProperties { down = categoryFocus },
                height = 28.dp,
                horizontalPadding = 9.dp,
            )
            Spacer(Modifier.width(8.dp))
            // Down returns focus to whichever column was last active. A click recentres the window
            // on now, the same way enterGuidePane does, but leaves the pane flag alone and
            // refocuses the guide only if it is already active.
            TvGuideJumpToNowButton(
                jumpToNowFocus,
                { requestBelvaLinExplicitFocus(if (guidePaneActive) guideFocus else categoryFocus) },
                {
                    // Recentres the loaded window; the visible start is then worked out again from
                    // the new cursor on the next composition.
                    windowStartEpochSeconds = roundToHalfHour(nowEpochSeconds - (GUIDE_WINDOW_MINUTES * 60L) / 3L)
                    cursorEpochSeconds = nowEpochSeconds
                    if (guidePaneActive) {
                        requestBelvaLinExplicitFocus(guideFocus)
                    }
                },
            )
        }
        Spacer(Modifier.height(7.dp))
        // The preview is enabled only when playback is allowed, live preview is on and the guide
        // is not full screen.
        TvGuidePreviewPanel(
            session,
            playbackAllowed && livePreviewEnabled && !isFullScreen,
            playerController,
            selectedCategory?.name ?: "Live TV",
            selectedStream,
            selectedProgramme,
            guideLoading,
        )
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The whole category column is a single focus target. The arrow keys move the
            // selection index rather than focus, and onPreviewKeyEvent handles them before the
            // focusable below sees them.
            Column(
                modifier = Modifier
                    .width(GuideCategoryWidth)
                    .fillMaxHeight()
                    .clip(BelvaLinShapes.compact)
                    .background(BelvaLinThemedColor(0x2636536AL))
                    .border(
                        if (!guidePaneActive) 1.dp else 1.dp,
                        if (!guidePaneActive) BelvaLinThemedColor(0xFF9CCEF1L) else BelvaLinThemedColor(0x447793A8L),
                        BelvaLinShapes.compact,
                    )
                    .testTag("guide-categories")
                    .belvaLinRememberFocus("guide-anchor:categoryFocus", categoryFocus)
                    .focusRequester(categoryFocus)
                    .onPreviewKeyEvent { event ->
                        if (event.key.isTvSelectKey()) {
                            // Select keys are passed to the shared handler for every event type,
                            // so it receives both key-down and key-up.
                            categorySelect(event)
                        } else if (event.type == KeyEventType.KeyDown) {
                            when (event.key) {
                                Key.DirectionUp -> {
                                    // Up from the first row leaves the column for Jump to Now.
                                    // runCatching absorbs the exception requestFocus throws when
                                    // the requester is not attached.
                                    if (selectedCategoryIndex > 0) {
                                        selectedCategoryIndex--
                                    } else {
                                        runCatching { jumpToNowFocus.requestFocus() }
                                    }
                                    // A handled key returns true, so the default focus search does
                                    // not also move focus.
                                    true
                                }
                                Key.DirectionDown -> {
                                    if (orderedCategories.isNotEmpty()) {
                                        selectedCategoryIndex =
                                            (selectedCategoryIndex + 1).coerceAtMost(orderedCategories.lastIndex)
                                    }
                                    true
                                }
                                // Right enters the guide pane; enterGuidePane does nothing when
                                // the category has no channels.
                                Key.DirectionRight -> {
                                    enterGuidePane()
                                    true
                                }
                                else -> false
                            }
                        } else {
                            false
                        }
                    }
                    .focusable()
                    .padding(6.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(23.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "CATEGORIES",
                        color = BelvaLinThemedColor(0xFFCCDCE7L),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.weight(1f))
                    // Counts every row, including groups and the favourites row.
                    Text(
                        orderedCategories.size.toString(),
                        color = BelvaLinThemedColor(0xFF7890A2L),
                        fontSize = 8.sp,
                    )
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(BelvaLinThemedColor(0x397B98ABL)),
                )
                if (categoriesLoading) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = BelvaLinThemedColor(0xFF8ACBFAL),
                            strokeWidth = 1.4.dp,
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        state = categoryListState,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // Rows are keyed by category id. A touch goes through
                        // TvGuideCategoryEnterGuide, which receives the row index along with the
                        // same state holders as enterGuidePane.
                        itemsIndexed(orderedCategories, key = { _, category -> category.id }) { index, category ->
                            BelvaLinListRow(
                                title = category.name,
                                selected = index == selectedCategoryIndex,
                                compact = true,
                                maxLines = 2,
                                onClick = TvGuideCategoryEnterGuide(
                                    index,
                                    selectedCategoryIndexState,
                                    channelsState,
                                    guidePaneActiveState,
                                    selectedChannelIndexState,
                                    nowEpochSecondsState,
                                    cursorEpochSecondsState,
                                    windowStartEpochSecondsState,
                                    guideFocus,
                                ),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // The guide column is also a single focus target. Up and Down move the channel index,
            // Left and Right move the cursor time, and the border shows while the column is
            // active.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(BelvaLinShapes.compact)
                    .border(
                        1.dp,
                        if (guidePaneActive) BelvaLinThemedColor(0xFF9CCEF1L) else Color.Transparent,
                        BelvaLinShapes.compact,
                    )
                    .testTag("guide-channels")
                    .belvaLinRememberFocus("guide-anchor:guideFocus", guideFocus)
                    .focusRequester(guideFocus)
                    .onPreviewKeyEvent { event ->
                        if (event.key.isTvSelectKey()) {
                            guideSelect(event)
                        } else if (event.type == KeyEventType.KeyDown) {
                            when (event.key) {
                                // Info opens details for the programme under the cursor, the same
                                // as the Details button.
                                Key.Info -> {
                                    showProgrammeDetails(selectedStream, selectedProgramme, programmeDetailsState)
                                    true
                                }
                                Key.DirectionUp -> {
                                    if (selectedChannelIndex > 0) {
                                        selectedChannelIndex--
                                    } else {
                                        // Up from the first channel goes to Jump to Now, as in the
                                        // category column.
                                        runCatching { jumpToNowFocus.requestFocus() }
                                    }
                                    true
                                }
                                Key.DirectionDown -> {
                                    if (channels.isNotEmpty()) {
                                        selectedChannelIndex =
                                            (selectedChannelIndex + 1).coerceAtMost(channels.lastIndex)
                                    }
                                    true
                                }
                                // Left and Right move through time, not channels; moveGuideTime
                                // works on the selected channel's programmes.
                                Key.DirectionLeft -> {
                                    moveGuideTime(selectedStream, -1)
                                    true
                                }
                                Key.DirectionRight -> {
                                    moveGuideTime(selectedStream, 1)
                                    true
                                }
                                else -> false
                            }
                        } else {
                            false
                        }
                    }
                    .focusable()
                    .padding(if (guidePaneActive) 1.dp else 0.dp),
            ) {
                // The header gets the visible start, the same value the rows receive as
                // windowStartEpochSeconds, so the labels line up with the programme blocks.
                TvGuideTimelineHeader(visibleStartEpochSeconds, nowEpochSeconds, cursorEpochSeconds)
                Spacer(Modifier.height(4.dp))
                // Loading is checked first, so the empty or error message does not show while the
                // list is cleared at the start of a load.
                if (channelsLoading) {
                    TvGuideLoading("Loading channels\u2026")
                } else if (channels.isEmpty()) {
                    TvGuideMessage(errorMessage ?: "No channels are available in this category.")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = channelListState,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // Keyed by stream id. The number shown is the position in this list, not a
                        // channel number from the server.
                        itemsIndexed(channels, key = { _, stream -> stream.id }) { index, stream ->
                            TvGuideChannelRow(
                                number = index + 1,
                                stream = stream,
                                programmes = programmesByStreamId[stream.id].orEmpty(),
                                selected = index == selectedChannelIndex,
                                guidePaneActive = guidePaneActive,
                                nowEpochSeconds = nowEpochSeconds,
                                cursorEpochSeconds = cursorEpochSeconds,
                                windowStartEpochSeconds = visibleStartEpochSeconds,
                                onProgrammeTouch = TvGuideChannelProgrammeClick(
                                    index,
                                    guideFocus,
                                    stream,
                                    onPlayStream,
                                    selectedChannelIndexState,
                                    nowEpochSecondsState,
                                    cursorEpochSecondsState,
                                    guidePaneActiveState,
                                    programmeDetailsState,
                                    channelsState,
                                ),
                                onChannelTouch = TvGuideChannelNowClick(
                                    index,
                                    onPlayStream,
                                    stream,
                                    selectedChannelIndexState,
                                    nowEpochSecondsState,
                                    cursorEpochSecondsState,
                                    channelsState,
                                ),
                                reminderStarts = remindedStartsByChannel[stream.id].orEmpty(),
                            )
                        }
                    }
                }
            }
        }
    }

    // Group edits come back through updateGroups, so the selected category index follows the new
    // order.
    if (groupsDialogOpen) {
        BelvaLinChannelGroupsDialog(
            session,
            groupProfileId,
            groupStore,
            groups,
            ::updateGroups,
            { groupsDialogOpen = false },
            groupDialogStream,
            groupDialogGroupId,
        )
    }

    // The menu is rebuilt on every composition from the current groups and favourites, so labels
    // such as Pin or Unpin reflect the latest state.
    categoryMenu?.let { category ->
        val group = groups.firstOrNull { it.id == category.id }
        val groupIndex = groups.indexOfFirst { it.id == category.id }
        val actions = buildList {
            add(BelvaLinContextAction("open", "Open guide") { enterGuidePane() })
            if (group != null) {
                add(
                    BelvaLinContextAction("edit", "Edit group") {
                        groupDialogStream = null
                        groupDialogGroupId = group.id
                        groupsDialogOpen = true
                    },
                )
                // A move runs in the composition's scope while the menu closes at once; on
                // success, the returned list goes through updateGroups. The third argument is
                // groupIndex > 0, which is false for the first group.
                add(
                    BelvaLinContextAction("up", "Move group up", groupIndex > 0) {
                        scope.launch {
                            runCatching { groupStore.moveGroup(session, groupProfileId, group.id, -1) }
                                .onSuccess(::updateGroups)
                                .onFailure { errorMessage = it.message }
                        }
                        categoryMenu = null
                    },
                )
                add(
                    BelvaLinContextAction("down", "Move group down", groupIndex < groups.lastIndex) {
                        scope.launch {
                            runCatching { groupStore.moveGroup(session, groupProfileId, group.id, 1) }
                                .onSuccess(::updateGroups)
                                .onFailure { errorMessage = it.message }
                        }
                        categoryMenu = null
                    },
                )
            } else if (features.favourites && category.id != TV_GUIDE_FAVOURITES_ID) {
                // Pinning is offered only for server categories while favourites are enabled;
                // groups and the favourites row have no pin action. The menu stays open after a
                // toggle, and updateFavourites keeps the selected row.
                val pinned = favourites.categories.any { it.id == category.id }
                add(
                    BelvaLinContextAction("pin", if (pinned) "Unpin category" else "Pin category") {
                        scope.launch {
                            runCatching { favouriteStore.toggleCategory(session, category) }
                                .onSuccess(::updateFavourites)
                                .onFailure { errorMessage = it.message }
                        }
                    },
                )
            }
        }
        BelvaLinContextMenu(category.name, actions, { categoryMenu = null })
    }

    // Channel actions use the stream the menu was opened for, which can differ from selectedStream
    // if the selection moves later.
    channelMenu?.let { stream ->
        val actions = buildList {
            // Plays with the channel list read through the state holder at click time.
            add(BelvaLinContextAction("watch", "Watch channel") { invokeWithStreams(onPlayStream, stream, channelsState) })
            if (tvLibrary != null) {
                add(
                    BelvaLinContextAction("record", "Record now") {
                        // Records the programme on air by the wall clock, not the one under the
                        // cursor.
                        recordCurrent(tvLibrary, stream, programmesByStreamIdState)
                    },
                )
                if (stream.tvArchiveDays != 0) {
                    add(BelvaLinContextAction("catch-up", "Catch-up") { openCatchUp(tvLibrary, stream) })
                }
                add(BelvaLinContextAction("recordings", "Recordings", onClick = tvLibrary.openLibrary))
            }
            // Details are offered only when a programme on this channel covers the cursor.
            programmeAt(programmesByStreamId[stream.id] ?: emptyList(), cursorEpochSeconds)?.let { programme ->
                add(BelvaLinContextAction("programme", "Programme details") { selectProgramme(stream, programme, programmeDetailsState) })
            }
            add(
                BelvaLinContextAction("groups", "Add to channel group") {
                    groupDialogStream = stream
                    groupDialogGroupId = null
                    groupsDialogOpen = true
                },
            )
            // The label reads the current favourites. The toggle result goes through
            // updateFavourites, so the favourites row can appear or disappear without losing the
            // selection.
            if (features.favourites) {
                val favouriteLabel = if (favourites.isChannelFavourite(stream.id)) {
                    "Remove from Favourites"
                } else {
                    "Add to Favourites"
                }
                add(
                    BelvaLinContextAction("favourite", favouriteLabel) {
                        scope.launch {
                            runCatching { favouriteStore.toggleChannel(session, stream) }
                                .onSuccess(::updateFavourites)
                                .onFailure { errorMessage = it.message }
                        }
                    },
                )
            }
        }
        BelvaLinContextMenu(stream.name, actions, { channelMenu = null })
    }

    // Play from the dialog passes the channel list as it stands when the dialog recomposes.
    programmeDetails?.let { (stream, programme) ->
        BelvaLinProgrammeDetailsDialog(
            stream,
            programme,
            { onPlayStream(stream, channels) },
            { clearProgramme(programmeDetailsState) },
        )
    }

    if (remindersOpen) {
        BelvaLinProgrammeRemindersDialog({ remindersOpen = false })
    }
}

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

internal fun readSelectedCategoryIndex(state: MutableState<Int>): Int = state.value

internal fun writeSelectedCategoryIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readChannels(state: MutableState<List<XtreamStream>>): List<XtreamStream> = state.value

private fun activeFilter(state: MutableState<String>): String = state.value

private fun guideIndex(state: MutableState<Int>): Int = state.value

internal fun setSelectedChannelIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun epgByChannel(state: MutableState<Map<String, List<XtreamEpgProgramme>>>): Map<String, List<XtreamEpgProgramme>> = state.value

private fun showDetails(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDetails(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setProgrammeDetails(
    state: MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>,
    value: Pair<XtreamStream, XtreamEpgProgramme>?,
) {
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

internal fun setGuidePaneActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readNowEpochSeconds(state: MutableLongState): Long = state.longValue

internal fun setCursorEpochSeconds(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun cursorTime(state: MutableLongState): Long = state.longValue

private fun windowStart(state: MutableLongState): Long = state.longValue

// Leaves the guide pane and hands focus back to the given requester.
private fun leaveGuidePane(paneFocusedState: MutableState<Boolean>, requester: FocusRequester) {
    setGuidePaneActive(paneFocusedState, false)
    runCatching { requester.requestFocus() }
}

/**
 * Shared by the composable and its click factories. With an empty channel list it does nothing, so
 * the pane never becomes active with nothing to select. Otherwise it clamps the channel index,
 * puts the cursor on now, restarts the 18-hour window 360 minutes before now (floored to a half
 * hour) and requests focus. The pane LaunchedEffect requests focus again a few frames later.
 */
internal fun enterGuidePane(
    channels: MutableState<List<XtreamStream>>,
    guidePaneActive: MutableState<Boolean>,
    selectedChannelIndex: MutableState<Int>,
    nowEpochSeconds: MutableLongState,
    cursorEpochSeconds: MutableLongState,
    windowStartEpochSeconds: MutableLongState,
    guideFocus: FocusRequester,
) {
    if (channels.value.isEmpty()) return
    setGuidePaneActive(guidePaneActive, true)
    // The clamp handles an index left from a longer list: for example, index 12 becomes 4 after
    // switching to a five-channel category.
    setSelectedChannelIndex(selectedChannelIndex, selectedChannelIndex.value.coerceIn(0, channels.value.lastIndex))
    setCursorEpochSeconds(cursorEpochSeconds, readNowEpochSeconds(nowEpochSeconds))
    windowStartEpochSeconds.longValue =
        roundToHalfHour(readNowEpochSeconds(nowEpochSeconds) - (GUIDE_WINDOW_MINUTES * 60L) / 3L)
    requestBelvaLinExplicitFocus(guideFocus)
}

/**
 * Applies new favourites while keeping the same row selected, even though the favourites row and
 * pinned categories can shift the order. The id list mirrors orderedCategories built with the new
 * favourites. Example: a first favourite is added while the server category at index 2 is
 * selected; the favourites row is inserted first, so the selection moves to 3. If the old id is
 * gone, the old index is clamped into the new list, and an empty list gives 0.
 */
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

private fun selectCategory(category: XtreamCategory, selectedCategory: MutableState<XtreamCategory>) {
    selectedCategory.value = category
}

private fun selectStream(stream: XtreamStream, selectedStream: MutableState<XtreamStream?>) {
    selectedStream.value = stream
}

private fun FocusProperties.catchUpFocus(requester: FocusRequester) {
    down = requester
}

/**
 * Opens the details dialog only when both a stream and a programme exist; otherwise the dialog
 * state is left as it is, so Info on an empty slot does nothing.
 */
private fun showProgrammeDetails(
    stream: XtreamStream?,
    programme: XtreamEpgProgramme?,
    selectedProgramme: MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>,
) {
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
    val now = System.currentTimeMillis() / 1000L
    clockSeconds.longValue = now
    // The guide window starts six hours back, on a half-hour boundary.
    windowStart.longValue = roundToHalfHour(now - 21600L)
    nowSeconds.longValue = now
    guideFocused.value = true
    runCatching { guideRequester.requestFocus() }
}

private fun hideChannelList(channelListVisible: MutableState<Boolean>) {
    channelListVisible.value = false
}

private fun showGroupChannels(
    group: BelvaLinChannelGroup,
    previewStream: MutableState<XtreamStream?>,
    selectedGroupId: MutableState<String?>,
    channelListVisible: MutableState<Boolean>,
) {
    previewStream.value = null
    selectedGroupId.value = group.id
    channelListVisible.value = true
}

/**
 * Reads the channel list from the holder at call time, so an action from a menu opened before a
 * reload still passes the current list.
 */
internal fun invokeWithStreams(action: (XtreamStream, List<XtreamStream>) -> Unit, stream: XtreamStream, streamsState: MutableState<List<XtreamStream>>) = action(stream, readChannels(streamsState))

/**
 * Looks up the programme on air now in the latest guide data; when none covers the current second,
 * record receives null.
 */
internal fun recordCurrent(
    tvLibraryController: BelvaLinTvLibraryController,
    stream: XtreamStream,
    epgState: MutableState<Map<String, List<XtreamEpgProgramme>>>
) = tvLibraryController.record(
    stream,
    programmeAt(epgByChannel(epgState)[stream.id].orEmpty(), System.currentTimeMillis() / 1000)
)

internal fun openCatchUp(
    tvLibraryController: BelvaLinTvLibraryController,
    stream: XtreamStream
) = tvLibraryController.catchUp(stream)

/**
 * Sets the pair the details dialog shows; clearProgramme sets null, which removes the dialog.
 */
internal fun selectProgramme(
    stream: XtreamStream,
    programme: XtreamEpgProgramme,
    selectedProgrammeState: MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>
) = setProgrammeDetails(selectedProgrammeState, stream to programme)

internal fun clearProgramme(selectedProgrammeState: MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>) =
    setProgrammeDetails(selectedProgrammeState, null)

/**
 * Toolbar button that tracks its own focus for styling. It consumes Down and hands it to onDown,
 * so the caller chooses the column. Other keys fall through to the default focus handling and to
 * click.
 */
@Composable
private fun TvGuideJumpToNowButton(
    requester: FocusRequester,
    onDown: () -> Unit,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .focusRequester(requester)
            // The down arrow is handed to the caller instead of the default focus search.
            .onPreviewKeyEvent {
                // Only key-down is inspected, so the matching key-up is not consumed here.
                if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (it.key) {
                    Key.DirectionDown -> {
                        onDown()
                        true
                    }
                    else -> false
                }
            }
            .belvaLinRememberFocus("guide-now", requester)
            .onFocusChanged { focused = it.isFocused }
            .clip(BelvaLinShapes.compact)
            .background(
                brush = Brush.linearGradient(
                    if (focused) {
                        listOf(glassFocusedStart, glassFocusedEnd)
                    } else {
                        listOf(glassSurfaceStartSoft, glassSurfaceEndSoft)
                    }
                )
            )
            .border(
                1.dp,
                if (focused) focusBorder else glassBorderStrong,
                BelvaLinShapes.compact
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Jump to Now",
            color = if (focused) focusText else primaryText,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Fixed 104dp strip. On the left is the live preview when a stream is selected, or placeholder
 * text otherwise; on the right are the category and programme text. The programme line shows
 * programme data first, then a loading note, then a no-information note.
 */
@Composable
private fun TvGuidePreviewPanel(
    session: XtreamSession,
    previewEnabled: Boolean,
    controller: LiveTvPlayerController,
    categoryName: String,
    stream: XtreamStream?,
    programme: XtreamEpgProgramme?,
    guideLoading: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(104.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .width(184.dp)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(Color.Black)
                .border(1.dp, glassBorderStrong, BelvaLinShapes.compact),
            contentAlignment = Alignment.Center
        ) {
            if (stream != null) {
                MiniPreviewPlayer(
                    session = session,
                    stream = stream,
                    enabled = previewEnabled,
                    playerController = controller,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("LIVE PREVIEW", color = tertiaryText, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("Select a channel", color = secondaryTextBright, fontSize = 9.5.sp)
                }
            }
        }

        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(Brush.linearGradient(listOf(glassSurfaceStart, glassSurfaceEnd)))
                .border(1.dp, glassBorder, BelvaLinShapes.compact)
                .padding(horizontal = 11.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The category label column uses the same width as the category list below it.
            Column(modifier = Modifier.width(GuideCategoryWidth)) {
                Text("CATEGORY", color = tertiaryText, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                Text(
                    categoryName,
                    color = primaryText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Box(Modifier.width(1.dp).fillMaxHeight(0.72f).background(glassBorder))
            Spacer(Modifier.width(11.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                Text(
                    stream?.name ?: "Programme information",
                    color = accentText,
                    fontSize = 8.3.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    when {
                        programme != null -> "${formatProgrammeRange(programme)}   ${programme.title}"
                        guideLoading -> "Loading programme guide…"
                        else -> "No programme information at this time"
                    },
                    color = primaryText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank description counts as missing, so no empty line is drawn.
                val description = programme?.description?.takeIf { it.isNotBlank() }
                if (description != null) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        description,
                        color = secondaryTextBright,
                        fontSize = 8.4.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Draws the channel column label and a 604dp timeline header that starts at the visible start. The
 * header holds six half-hour labels, an end label three hours on, and the now and cursor lines.
 * Each slot is timelineWidthForMinutes(30), about 100.67dp, so six slots fill the viewport
 * exactly.
 */
@Composable
private fun TvGuideTimelineHeader(
    windowStartEpochSeconds: Long,
    nowEpochSeconds: Long,
    cursorEpochSeconds: Long,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            modifier = Modifier
                .width(GuideChannelWidth)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0x2A2E4B60L)),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = "CHANNEL",
                modifier = Modifier.padding(start = 8.dp),
                color = BelvaLinThemedColor(0xFF93A9B9L),
                fontSize = 8.2.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(modifier = Modifier.width(4.dp))
        Box(
            modifier = Modifier
                .width(GuideTimelineViewportWidth)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0x272E4B60L)),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    modifier = Modifier
                        .width(GuideTimelineViewportWidth)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Six half-hour slots cover the three-hour window.
                        repeat(6) { index ->
                            val timelineMarkerEpochSeconds = windowStartEpochSeconds + index * 1800L
                            Box(
                                modifier = Modifier
                                    .width(timelineWidthForMinutes(30L))
                                    .fillMaxHeight()
                                    .border(0.5.dp, BelvaLinThemedColor(0x257A98ADL), RoundedCornerShape(0.dp))
                                    .padding(start = 5.dp, top = 7.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Text(
                                    text = formatGuideTime(timelineMarkerEpochSeconds),
                                    color = BelvaLinThemedColor(0xFF9DB0BEL),
                                    fontSize = 8.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                    // The time 10800 seconds after the start is pinned to the right edge, because
                    // there is no seventh slot to carry it.
                    Text(
                        text = formatGuideTime(windowStartEpochSeconds + 10800L),
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 7.dp, end = 3.dp),
                        color = BelvaLinThemedColor(0xFF9DB0BEL),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // The lines are composed after the labels so they draw on top. A time more
                    // than three hours past the start lands beyond 604dp and is cut off by the
                    // clipped parent.
                    TvGuideNowLine(
                        nowEpochSeconds = nowEpochSeconds,
                        windowStartEpochSeconds = windowStartEpochSeconds,
                        showLabel = true,
                    )
                    TvGuideCursorLine(
                        cursorEpochSeconds = cursorEpochSeconds,
                        windowStartEpochSeconds = windowStartEpochSeconds,
                    )
                }
            }
        }
    }
}

/**
 * One channel row of the TV guide: number, logo and name on the left, programme timeline on the right.
 */
@Composable
private fun TvGuideChannelRow(
    number: Int,
    stream: XtreamStream,
    programmes: List<XtreamEpgProgramme>,
    selected: Boolean,
    guidePaneActive: Boolean,
    nowEpochSeconds: Long,
    cursorEpochSeconds: Long,
    windowStartEpochSeconds: Long,
    onProgrammeTouch: (XtreamEpgProgramme) -> Unit,
    onChannelTouch: () -> Unit,
    reminderStarts: Set<Long> = emptySet(),
) {
    // selected is published as a semantics property alongside the guide-channel test tag for the
    // stream id.
    Row(
        Modifier
            .fillMaxWidth()
            .height(42.dp)
            .testTag("guide-channel:${stream.id}")
            .semantics { this.selected = selected },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .width(GuideChannelWidth)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(
                    if (selected && guidePaneActive) {
                        Brush.linearGradient(
                            listOf(BelvaLinThemedColor(0x7A527C99), BelvaLinThemedColor(0x5335536A)),
                        )
                    } else {
                        SolidColor(BelvaLinThemedColor(0x2A2E4B60))
                    },
                )
                .border(
                    width = if (selected && guidePaneActive) 1.dp else 0.dp,
                    color = if (selected && guidePaneActive) BelvaLinThemedColor(0xFFCBE7F8) else Color.Transparent,
                    shape = BelvaLinShapes.compact,
                )
                .pointerInput(stream.id) { detectTapGestures(onTap = { onChannelTouch() }) }
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The position is padded to two digits: 7 shows as 07, and 123 stays 123.
            Text(number.toString().padStart(2, '0'), Modifier.width(20.dp), BelvaLinThemedColor(0xFF8398A8), fontSize = 8.sp)
            Box(
                Modifier
                    .size(25.dp)
                    .clip(BelvaLinShapes.compact)
                    .background(BelvaLinThemedColor(0x61324C60))
                    .border(1.dp, BelvaLinThemedColor(0x376F8EA4), BelvaLinShapes.compact),
                contentAlignment = Alignment.Center,
            ) {
                // Without a logo URL, the first letter of the name is shown in its place; an empty
                // name gives empty text.
                if (!stream.iconUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = stream.iconUrl,
                        contentDescription = "${stream.name} logo",
                        modifier = Modifier.fillMaxSize().padding(3.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Text(
                        stream.name.take(1).uppercase(),
                        color = BelvaLinThemedColor(0xFFB8C8D3),
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            Text(
                stream.name,
                Modifier.weight(1f),
                color = if (selected && guidePaneActive) Color.White else BelvaLinThemedColor(0xFFDCE6EC),
                fontSize = 9.2.sp,
                fontWeight = if (selected && guidePaneActive) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(4.dp))
        Box(
            Modifier
                .width(GuideTimelineViewportWidth)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0x162A4659)),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Box(Modifier.width(GuideTimelineViewportWidth).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    // windowStartEpochSeconds here is the visible start passed down from
                    // TvGuideContent, so the blocks, the now line and the cursor share one origin.
                    TvGuideProgrammeTimeline(
                        programmes = programmes,
                        selectedRow = selected && guidePaneActive,
                        nowEpochSeconds = nowEpochSeconds,
                        cursorEpochSeconds = cursorEpochSeconds,
                        windowStartEpochSeconds = windowStartEpochSeconds,
                        onProgrammeTouch = onProgrammeTouch,
                        reminderStarts = reminderStarts,
                    )
                    TvGuideNowLine(nowEpochSeconds, windowStartEpochSeconds, false)
                    // The now line is drawn on every row, but the cursor line only on the selected
                    // row of an active pane.
                    if (selected && guidePaneActive) TvGuideCursorLine(cursorEpochSeconds, windowStartEpochSeconds)
                }
            }
        }
    }
}

/**
 * Three hours, the span one viewport shows; each row's programme blocks are clipped to it.
 */
internal const val TvGuideWindowSeconds = 3 * 60 * 60L

/**
 * Sets the selected semantics property on the given receiver, the same property TvGuideChannelRow
 * sets inline.
 */
internal fun tvGuideChannelRowSemantics(
    selected: Boolean,
    receiver: SemanticsPropertyReceiver,
) {
    receiver.selected = selected
}

// Lays out the programme blocks of one channel across a three-hour window,
// padding the gaps before, between and after them with spacers.
@Composable
private fun TvGuideProgrammeTimeline(
    programmes: List<XtreamEpgProgramme>,
    selectedRow: Boolean,
    nowEpochSeconds: Long,
    cursorEpochSeconds: Long,
    windowStartEpochSeconds: Long,
    onProgrammeTouch: (XtreamEpgProgramme) -> Unit,
    reminderStarts: Set<Long> = emptySet(),
) {
    // A programme is kept if it overlaps the window [start, start + 3h). One that ends exactly at
    // the window start, or begins exactly at the window end, is dropped.
    val windowEndEpochSeconds = windowStartEpochSeconds + TvGuideWindowSeconds
    val visibleProgrammes =
        programmes.filter { programme ->
            programme.endEpochSeconds > windowStartEpochSeconds &&
                programme.startEpochSeconds < windowEndEpochSeconds
        }
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Time up to which the row has been filled with blocks or spacers. It only moves forward,
        // so the loop relies on the programmes arriving in start order.
        var renderedCursorEpochSeconds = windowStartEpochSeconds
        visibleProgrammes.forEach { programme ->
            val start = maxOf(programme.startEpochSeconds, windowStartEpochSeconds)
            val end = minOf(programme.endEpochSeconds, windowEndEpochSeconds)
            if (start > renderedCursorEpochSeconds) {
                Spacer(
                    modifier = Modifier.width(
                        timelineWidthForSeconds(start - renderedCursorEpochSeconds),
                    ),
                )
            }
            // A programme whose end is not after its start draws nothing, but it still goes
            // through the fill update below.
            if (end > start) {
                // The now and cursor tests use the full programme times, half-open as in
                // programmeAt, so a block clipped at the left edge is still marked as on air.
                val isNow = nowEpochSeconds in programme.startEpochSeconds until programme.endEpochSeconds
                val isCursor = selectedRow &&
                    cursorEpochSeconds in programme.startEpochSeconds until programme.endEpochSeconds
                Box(
                    modifier =
                        Modifier
                            .width(timelineWidthForSeconds(end - start))
                            .fillMaxHeight()
                            .padding(end = 2.dp)
                            .clip(BelvaLinShapes.compact)
                            .background(
                                brush =
                                    when {
                                        // Cursor styling takes priority over on-air styling when
                                        // both apply.
                                        isCursor ->
                                            Brush.linearGradient(
                                                listOf(
                                                    BelvaLinThemedColor(0xB05C8EAE),
                                                    BelvaLinThemedColor(0x823B6078),
                                                ),
                                            )
                                        isNow ->
                                            Brush.linearGradient(
                                                listOf(
                                                    BelvaLinThemedColor(0x674C7794),
                                                    BelvaLinThemedColor(0x42375063),
                                                ),
                                            )
                                        else -> SolidColor(BelvaLinThemedColor(0x492D4A5E))
                                    },
                            ).border(
                                width = if (isCursor) 1.dp else 0.5.dp,
                                color =
                                    if (isCursor) {
                                        BelvaLinThemedColor(0xFFE0F2FC)
                                    } else {
                                        BelvaLinThemedColor(0x357A98AD)
                                    },
                                shape = BelvaLinShapes.compact,
                            ).pointerInput(
                                programme.startEpochSeconds,
                                programme.endEpochSeconds,
                            ) {
                                detectTapGestures(onTap = { onProgrammeTouch(programme) })
                            }.padding(horizontal = 6.dp, vertical = 4.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = if (programme.startEpochSeconds in reminderStarts) "◷ ${programme.title}" else programme.title,
                        color = if (isCursor) Color.White else BelvaLinThemedColor(0xFFD5E1E9),
                        fontSize = 8.6.sp,
                        fontWeight =
                            if (isCursor || isNow) {
                                FontWeight.SemiBold
                            } else {
                                FontWeight.Medium
                            },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            // max keeps the fill point from moving back when a programme ends before one that was
            // drawn earlier.
            renderedCursorEpochSeconds = maxOf(renderedCursorEpochSeconds, end)
        }
        // The trailing spacer fills the row to the full three hours, so every row has the same
        // width.
        if (renderedCursorEpochSeconds < windowEndEpochSeconds) {
            Spacer(
                modifier = Modifier.width(
                    timelineWidthForSeconds(windowEndEpochSeconds - renderedCursorEpochSeconds),
                ),
            )
        }
    }
}

/**
 * Draws a 1dp line at now's offset from the given start, and nothing when now falls outside the
 * 18-hour range from that start. Offsets beyond three hours fall outside the 604dp viewport.
 */
@Composable
private fun TvGuideNowLine(nowEpochSeconds: Long, windowStartEpochSeconds: Long, showLabel: Boolean) {
    // The guide window spans 18 hours.
    val windowEndEpochSeconds = windowStartEpochSeconds + 64800L
    if (nowEpochSeconds < windowStartEpochSeconds || nowEpochSeconds >= windowEndEpochSeconds) {
        return
    }
    // Example: now 90 minutes after the start gives 5400 s, and 3624dp × 5400 / 64800 = 302dp, the
    // middle of the viewport.
    val currentOffsetSeconds = nowEpochSeconds - windowStartEpochSeconds
    val lineOffset = timelineWidthForSeconds(currentOffsetSeconds)
    Box(
        modifier = Modifier
            .offset(x = lineOffset)
            .width(1.dp)
            .fillMaxHeight()
            .background(BelvaLinThemedColor(0xFFE5A0A8))
    )
    if (showLabel) {
        // The label sits 8dp left of the line, held at 0dp so it is never pushed past the left
        // edge.
        Text(
            text = "NOW",
            color = BelvaLinThemedColor(0xFFF0B3BA),
            fontSize = 5.8.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.offset(
                x = (lineOffset - 8.dp).coerceAtLeast(0.dp),
                y = 0.dp
            )
        )
    }
}

/**
 * Same placement as the now line, using the cursor time and no label.
 */
@Composable
private fun TvGuideCursorLine(cursorEpochSeconds: Long, windowStartEpochSeconds: Long) {
    // The guide window spans 18 hours.
    val windowEndEpochSeconds = windowStartEpochSeconds + 64800L
    if (cursorEpochSeconds < windowStartEpochSeconds || cursorEpochSeconds >= windowEndEpochSeconds) {
        return
    }
    val cursorOffset = timelineWidthForSeconds(cursorEpochSeconds - windowStartEpochSeconds)
    Box(
        modifier = Modifier
            .offset(x = cursorOffset)
            .width(1.dp)
            .fillMaxHeight()
            .background(BelvaLinThemedColor(0xFFCDEBFD))
    )
}

/**
 * A single category row: a tap calls onClick and a double tap calls onDoubleAction. The fill marks
 * selection, and the border appears only when the pane is also active.
 */
@Composable
internal fun TvGuideCategoryItem(
    category: XtreamCategory,
    selected: Boolean,
    paneActive: Boolean,
    onClick: () -> Unit,
    onDoubleAction: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(31.dp)
            .clip(BelvaLinShapes.compact)
            .background(
                when {
                    selected -> BelvaLinThemedColor(0x543D637EL)
                    else -> Color.Transparent
                }
            )
            .border(
                width = when {
                    selected && paneActive -> 1.dp
                    else -> 0.dp
                },
                color = when {
                    selected && paneActive -> BelvaLinThemedColor(0xFFCAE7F8)
                    else -> Color.Transparent
                },
                shape = BelvaLinShapes.compact
            )
            .pointerInput(category.id) {
                detectTapGestures(
                    onTap = { onClick() },
                    onDoubleTap = { onDoubleAction() }
                )
            }
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = category.name,
            color = if (selected) BelvaLinThemedColor(0xFFE9F2F7) else BelvaLinThemedColor(0xFF9DB0BE),
            fontSize = 9.3.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// 18 hours.
private const val GuideVisibleSeconds = 18 * 3_600L

@Composable
private fun TvGuideLoading(text: String) {
    // Centres the shared loading state in the space left for channel rows.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        BelvaLinLoadingState(text)
    }
}

/**
 * Picks a title from the message's prefix, ignoring case. The no-session text gets the account
 * title, the empty-category fallback gets the no-channels title, and any other text, including
 * server errors, gets the unavailable title. The kind is derived from the title.
 */
@Composable
private fun TvGuideMessage(message: String) {
    val title = when {
        message.startsWith("Connect", ignoreCase = true) -> "IPTV account required"
        message.startsWith("No channels", ignoreCase = true) -> "No channels available"
        else -> "TV Guide unavailable"
    }
    BelvaLinContentStateMessage(
        title = title,
        message = message,
        kind = belvaLinStateKindForTitle(title),
        modifier = Modifier.padding(top = 10.dp),
    )
}

/**
 * Returns the first programme whose half-open range holds the time. At a boundary, such as 21:00
 * between 20:00–21:00 and 21:00–22:00, the later programme matches. Overlaps resolve to the
 * earlier list entry, and empty lists or gaps give null.
 */
private fun programmeAt(programmes: List<XtreamEpgProgramme>, nowSeconds: Long): XtreamEpgProgramme? =
    programmes.firstOrNull { programme ->
        nowSeconds in programme.startEpochSeconds..<programme.endEpochSeconds
    }

/**
 * Scale: 3624dp covers 64800 s, so 10800 s (three hours) is 604dp, one viewport, and 1800 s is
 * about 100.67dp.
 */
private fun timelineWidthForSeconds(seconds: Long): Dp =
    GuideTimelineContentWidth * (seconds.toFloat() / GuideVisibleSeconds)

/**
 * The same scale in minutes: 6 × 180 = 1080 minutes fills the full content width.
 */
private fun timelineWidthForMinutes(minutes: Long): Dp =
    GuideTimelineContentWidth * (minutes.toFloat() / (6 * 180L))

/**
 * Floors to a multiple of 1800 seconds since the epoch: for example, 3_700 becomes 3_600.
 */
private fun roundToHalfHour(epochSeconds: Long): Long =
    epochSeconds - (epochSeconds % 1_800L)

/**
 * Formats in the device's default locale and time zone. A new formatter is built on each call, so
 * no instance is shared between calls.
 */
private fun formatGuideTime(epochSeconds: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault())
        .format(Date(epochSeconds * 1_000L))

/**
 * Header label for the cursor time: weekday, day, month and 24-hour time, separated by a bullet.
 */
private fun formatGuideHeaderDate(epochSeconds: Long): String =
    SimpleDateFormat("EEE d MMM  •  HH:mm", Locale.getDefault())
        .format(Date(epochSeconds * 1_000L))

/**
 * Start and end times joined by an en dash, for example 20:00–21:00.
 */
private fun formatProgrammeRange(programme: XtreamEpgProgramme): String =
    "${formatGuideTime(programme.startEpochSeconds)}–${formatGuideTime(programme.endEpochSeconds)}"

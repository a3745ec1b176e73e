package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.BelvaLinProfileStore
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamGuideClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.applyBelvaLinIptvCategoryPreferences

/**
 * Five minutes; the clock ticks every 30 seconds, so the guide is refetched after about ten ticks.
 */
private const val EPG_REVALIDATE_SECONDS = 300L
private const val GUIDE_FUTURE_LIMIT_MINUTES = 2880L
private const val GUIDE_HEADER_STEP_MINUTES = 30L
private const val GUIDE_STEP_MINUTES = 30L
private const val GUIDE_VIEWPORT_MINUTES = 180L
private const val GUIDE_WINDOW_MINUTES = 1080L
/**
 * Id of the synthetic favourites row. It must not equal any server category id or group id, since
 * the category list is keyed by id.
 */
private const val TV_GUIDE_FAVOURITES_ID = "__belvalin_tv_guide_favourites__"
private val GuideCategoryWidth = 138.dp
private val GuideChannelWidth = 154.dp
private val GuideTimelineViewportWidth = 604.dp
/**
 * Six viewports of 180 minutes span 1080 minutes, the same span as the loaded window.
 */
private val GuideTimelineContentWidth = GuideTimelineViewportWidth * 6f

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
    if (session == null) {
        TvGuideMessage("Connect an IPTV account from Accounts.")
        return
    }
    val context = LocalContext.current
    // Read inside long-running effects, where the isFullScreen parameter would be stale.
    val fullScreenActive by rememberUpdatedState(isFullScreen)
    val scope = rememberCoroutineScope()
    val features = LocalBelvaLinFeatures.current
    val programmeReminders = LocalProgrammeReminders.current
    val tvLibrary = LocalTvLibrary.current
    var programmeDetails by remember(session) { mutableStateOf<Pair<XtreamStream, XtreamEpgProgramme>?>(null) }
    var remindersOpen by remember(session) { mutableStateOf(false) }
    // Reminder start times per channel, used to mark reminded programmes in the grid.
    val remindedStartsByChannel = remember(programmeReminders?.entries) {
        (programmeReminders?.entries ?: emptyList())
            .groupBy { it.channelId }
            .mapValues { (_, reminders) -> reminders.mapTo(HashSet()) { it.startEpochSeconds } }
    }
    val groupStore = remember(context) { BelvaLinChannelGroupStore(context) }
    // Null when profiles are disabled, so groups are then stored without a profile.
    val groupProfileId = remember(session) {
        val profileState = BelvaLinProfileStore(context).loadState()
        if (profileState.enabled) profileState.activeProfileId else null
    }
    val livePreviewEnabled = remember(session) {
        BelvaLinSettingsStore(context).loadLivePreviewEnabled()
    }
    // Also keyed on the profile, since groups are stored per active profile.
    var groups by remember(session, groupProfileId) { mutableStateOf<List<BelvaLinChannelGroup>>(emptyList()) }
    var groupsDialogOpen by remember(session) { mutableStateOf(false) }
    var groupDialogStream by remember(session) { mutableStateOf<XtreamStream?>(null) }
    var groupDialogGroupId by remember(session) { mutableStateOf<String?>(null) }
    var categoryMenu by remember(session) { mutableStateOf<XtreamCategory?>(null) }
    var channelMenu by remember(session) { mutableStateOf<XtreamStream?>(null) }
    val favouriteStore = remember { BelvaLinFavouriteStore(context.applicationContext) }
    val categoryStore = remember { BelvaLinIptvCategoryStore(context.applicationContext) }
    var categoryPreferences by remember(session) {
        mutableStateOf(categoryStore.load(session, BelvaLinIptvCategorySection.LIVE_TV))
    }
    val categoryFocus = remember { FocusRequester() }
    val guideFocus = remember { FocusRequester() }
    val jumpToNowFocus = remember { FocusRequester() }
    val categoryListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    var favourites by remember(session) { mutableStateOf(BelvaLinFavourites()) }
    var categories by remember(session) { mutableStateOf<List<XtreamCategory>>(emptyList()) }
    var selectedCategoryIndex by remember(session) { mutableStateOf(0) }
    var channels by remember(session) { mutableStateOf<List<XtreamStream>>(emptyList()) }
    var loadedPlaybackCategoryId by remember(session) { mutableStateOf<String?>(null) }
    var selectedChannelIndex by remember(session) { mutableStateOf(0) }
    var programmesByStreamId by remember(session) {
        mutableStateOf<Map<String, List<XtreamEpgProgramme>>>(emptyMap())
    }
    var categoriesLoading by remember(session) { mutableStateOf(true) }
    var channelsLoading by remember(session) { mutableStateOf(false) }
    var guideLoading by remember(session) { mutableStateOf(false) }
    var errorMessage by remember(session) { mutableStateOf<String?>(null) }
    var guidePaneActive by remember(session) { mutableStateOf(false) }
    // Not keyed on session: the clock keeps ticking across account changes.
    var nowEpochSeconds by remember { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    // Changes every few minutes so the guide data is refetched periodically.
    val epgRevalidateBucket = nowEpochSeconds / EPG_REVALIDATE_SECONDS
    var cursorEpochSeconds by remember(session) { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    var windowStartEpochSeconds by remember(session) {
        // The window starts a third of its 1080 minutes (six hours) before now, passed through
        // roundToHalfHour, so it reaches about twelve hours ahead.
        mutableLongStateOf(roundToHalfHour(System.currentTimeMillis() / 1000L - (GUIDE_WINDOW_MINUTES * 60L) / 3L))
    }
    val favouritesCategory = remember { XtreamCategory(TV_GUIDE_FAVOURITES_ID, "Favourite Channels") }
    // Order is the favourites row (only when the feature is on and at least one channel is saved),
    // then user groups, then server categories with preferences and pins applied. Category indexes
    // elsewhere depend on this order.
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
    val selectedCategory = orderedCategories.getOrNull(selectedCategoryIndex)
    val selectedStream = channels.getOrNull(selectedChannelIndex)
    val selectedProgramme = selectedStream?.let {
        programmeAt(programmesByStreamId[it.id] ?: emptyList(), cursorEpochSeconds)
    }

    // Does nothing while the category has no channels. Otherwise it resets the cursor to now and
    // re-centres the window, so every entry starts at the live position.
    fun enterGuidePane() {
        if (channels.isEmpty()) return
        guidePaneActive = true
        selectedChannelIndex = selectedChannelIndex.coerceIn(0, channels.lastIndex)
        cursorEpochSeconds = nowEpochSeconds
        windowStartEpochSeconds = roundToHalfHour(nowEpochSeconds - (GUIDE_WINDOW_MINUTES * 60L) / 3L)
        requestBelvaLinExplicitFocus(guideFocus)
    }

    // Right jumps to the end of the programme under the cursor, or 30 minutes on if there is none.
    // Left jumps to the start of the last programme that ends at or before the current one's
    // start, or 30 minutes back. Example: cursor 20:10 in 20:00–21:00 moves right to 21:00, or
    // left to 19:30 if 19:30–20:00 exists.
    fun moveGuideTime(stream: XtreamStream?, direction: Int) {
        val programmes = stream?.let { programmesByStreamId[it.id] }.orEmpty()
        val current = programmeAt(programmes, cursorEpochSeconds)
        val target = if (direction > 0) {
            current?.endEpochSeconds ?: (cursorEpochSeconds + GUIDE_STEP_MINUTES * 60L)
        } else {
            programmes.lastOrNull { it.endEpochSeconds <= (current?.startEpochSeconds ?: cursorEpochSeconds) }
                ?.startEpochSeconds ?: (cursorEpochSeconds - GUIDE_STEP_MINUTES * 60L)
        }
        // The cursor stays inside the loaded window; the upper bound is its last second, window
        // start + 64,799 seconds for 1080 minutes.
        cursorEpochSeconds = target.coerceIn(
            windowStartEpochSeconds,
            windowStartEpochSeconds + GUIDE_WINDOW_MINUTES * 60L - 1L,
        )
    }

    // The selected id is read before groups is replaced, because orderedCategories still reflects
    // the old list until recomposition. Only a selected group is remapped: its new index is its
    // position in the new list, plus one when the favourites row leads the list. That offset must
    // match the order built in orderedCategories.
    fun updateGroups(updated: List<BelvaLinChannelGroup>) {
        val selectedId = orderedCategories.getOrNull(selectedCategoryIndex)?.id
        groups = updated
        val favouritesOffset = if (features.favourites && favourites.channels.isNotEmpty()) 1 else 0
        val groupIndex = updated.indexOfFirst { it.id == selectedId }
        if (groupIndex >= 0) {
            selectedCategoryIndex = favouritesOffset + groupIndex
        }
    }

    // Group load failures fall back to no groups, but cancellation is rethrown so a session change
    // still cancels this effect. On a category failure the list stays empty and the error is
    // shown.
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
        categoriesLoading = false
        // fullScreenActive is read through rememberUpdatedState, so this sees the value current
        // after the suspending loads, not the one at launch.
        if (!fullScreenActive) {
            requestBelvaLinFocusAfterComposition(categoryFocus)
        }
    }

    LaunchedEffect(guidePaneActive, isFullScreen) {
        if (!guidePaneActive || isFullScreen) return@LaunchedEffect
        // Let the guide pane settle for a few frames before moving focus into it.
        repeat(3) { withFrameNanos { } }
        requestBelvaLinExplicitFocus(guideFocus)
    }

    // Keeps the guide in step with the stream playing full screen. If the stream is in the loaded
    // list, it is selected. Otherwise the guide switches to the stream's own category, unless the
    // current group or favourites row already holds it. A category switch then reloads channels,
    // and this effect runs again to select it.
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

    val selectedCategoryId = selectedCategory?.id
    // Favourites only key the reload while the favourites row is selected, so toggling a favourite
    // does not reload other categories. Group member ids are a key so editing the selected group
    // reloads it.
    val favouriteChannelsKey = if (selectedCategory?.id == TV_GUIDE_FAVOURITES_ID) favourites.channels else null
    val selectedGroupChannelIds = groups.firstOrNull { it.id == selectedCategory?.id }?.channelIds
    LaunchedEffect(session, selectedCategoryId, favouriteChannelsKey, selectedGroupChannelIds) {
        val category = selectedCategory ?: return@LaunchedEffect
        // Switching to a different category stops the preview player. The first load (no previous
        // id) and full-screen playback leave it running.
        if (!isFullScreen && loadedPlaybackCategoryId != null && loadedPlaybackCategoryId != category.id) {
            playerController.stop()
        }
        // Keep the selected channel only when the same category is reloaded.
        var restoreStreamId = selectedStream?.id
        if (loadedPlaybackCategoryId != category.id) {
            restoreStreamId = null
        }
        loadedPlaybackCategoryId = category.id
        channelsLoading = true
        // Old channels and programmes are cleared first so the previous category's guide is not
        // shown while the new one loads. The empty list also makes the guide effect drop its data.
        channels = emptyList()
        programmesByStreamId = emptyMap()
        errorMessage = null
        selectedChannelIndex = 0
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
            // A group keeps its own channel order. Ids no longer offered by the server are
            // dropped, and a missing group gives an empty list.
            XtreamContentRepository.getAllLiveStreams(context, session)
                .onSuccess { allStreams ->
                    channels = withContext(Dispatchers.Default) {
                        val streamsById = allStreams.associateBy { it.id }
                        group?.channelIds.orEmpty().mapNotNull { streamsById[it] }
                    }
                }
                .onFailure { errorMessage = "Unable to load this channel group." }
        }
        // indexOfFirst gives -1 when the channel is gone or no restore id was kept, so selection
        // falls back to the first row.
        selectedChannelIndex = channels.indexOfFirst { it.id == restoreStreamId }.coerceAtLeast(0)
        channelsLoading = false
    }

    // The channel list is handed over only once it contains the full-screen stream, so a list from
    // another category is never passed on while the matching one is still loading.
    LaunchedEffect(isFullScreen, activeFullScreenStream?.id, channels) {
        if (isFullScreen && channels.any { it.id == activeFullScreenStream?.id }) {
            onChannelGroupReady(channels)
        }
    }

    // The bucket key refetches the guide at most once per five minutes of clock ticks. A failed
    // refresh keeps the previous programmes and only shows an error when nothing is loaded. A
    // successful one clears any error message.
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
                if (programmesByStreamId.isEmpty()) {
                    errorMessage = it.message ?: "The TV Guide could not be loaded."
                }
            }
        guideLoading = false
    }

    LaunchedEffect(selectedCategoryIndex) {
        if (orderedCategories.isNotEmpty()) {
            categoryListState.scrollToItem(selectedCategoryIndex.coerceIn(0, orderedCategories.lastIndex))
        }
    }

    LaunchedEffect(selectedChannelIndex, channels.size) {
        if (channels.isNotEmpty()) {
            channelListState.scrollToItem(selectedChannelIndex.coerceIn(0, channels.lastIndex))
        }
    }

    // When the highlighted channel changes, the cursor is moved onto one of its programmes that
    // has not ended yet. It goes to the first one ending after the cursor, or else the last one,
    // at one second past its start but never before now. Example: now 20:10 and next 20:00–21:00
    // gives 20:10. With no such programmes the cursor is left where it is.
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

    // Ticks every 30 seconds for as long as this content is composed.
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

    // Back is only taken while the guide pane is active; it returns focus to the categories.
    BackHandler(enabled = guidePaneActive) {
        guidePaneActive = false
        requestBelvaLinExplicitFocus(categoryFocus)
    }

    val categorySelect = rememberTvSelectKeyHandler(
        { enterGuidePane() },
        { categoryMenu = selectedCategory },
    )
    // A programme that has not started yet opens its details instead of playing. The current clock
    // is used here because nowEpochSeconds can lag by up to 30 seconds.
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
            Text(
                text = formatGuideHeaderDate(cursorEpochSeconds),
                color = accentText,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.width(10.dp))
            if (tvLibrary != null) {
                BelvaLinActionButton(
                    "Catch-up",
                    onClick = { selectedStream?.let { tvLibrary.openCatchUp(it) } },
                    modifier = Modifier.focusProperties { down = guideFocus },
                    enabled = selectedStream != null && selectedStream.tvArchiveDays != 0,
                    height = 28.dp,
                    horizontalPadding = 9.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            BelvaLinActionButton(
                "Details",
                onClick = {
                    if (selectedStream != null && selectedProgramme != null) {
                        programmeDetails = selectedStream to selectedProgramme
                    }
                },
                modifier = Modifier.focusProperties { down = guideFocus },
                enabled = selectedProgramme != null,
                height = 28.dp,
                horizontalPadding = 9.dp,
            )
            Spacer(Modifier.width(8.dp))
            if (programmeReminders != null) {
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
            // Re-centres the window together with the cursor, so now is always inside the range
            // the cursor is clamped to.
            TvGuideJumpToNowButton(
                jumpToNowFocus,
                { requestBelvaLinExplicitFocus(if (guidePaneActive) guideFocus else categoryFocus) },
                {
                    windowStartEpochSeconds = roundToHalfHour(nowEpochSeconds - (GUIDE_WINDOW_MINUTES * 60L) / 3L)
                    cursorEpochSeconds = nowEpochSeconds
                    if (guidePaneActive) {
                        requestBelvaLinExplicitFocus(guideFocus)
                    }
                },
            )
        }
        Spacer(Modifier.height(7.dp))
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
                        if (isTvSelectKey(event.key)) {
                            categorySelect(event)
                        } else if (event.type == KeyEventType.KeyDown) {
                            when (event.key) {
                                Key.DirectionUp -> {
                                    if (selectedCategoryIndex > 0) {
                                        selectedCategoryIndex--
                                    } else {
                                        // Up on the first row moves focus to the jump-to-now
                                        // button. runCatching covers a requester that is not
                                        // attached yet, since requestFocus throws then.
                                        runCatching { jumpToNowFocus.requestFocus() }
                                    }
                                    // Up, Down and Right are consumed even at the ends of the
                                    // list, so focus never leaves the pane on its own.
                                    true
                                }
                                Key.DirectionDown -> {
                                    if (orderedCategories.isNotEmpty()) {
                                        selectedCategoryIndex =
                                            (selectedCategoryIndex + 1).coerceAtMost(orderedCategories.lastIndex)
                                    }
                                    true
                                }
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
                        // Keys must be unique, so favourites, group and category ids must not
                        // collide.
                        itemsIndexed(orderedCategories, key = { _, category -> category.id }) { index, category ->
                            BelvaLinListRow(
                                title = category.name,
                                selected = index == selectedCategoryIndex,
                                compact = true,
                                maxLines = 2,
                            ) {
                                selectedCategoryIndex = index
                                enterGuidePane()
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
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
                        if (isTvSelectKey(event.key)) {
                            // OK, long OK, Info and arrows are handled here before the focused
                            // child sees them; left and right move in time rather than focus.
                            guideSelect(event)
                        } else if (event.type == KeyEventType.KeyDown) {
                            when (event.key) {
                                Key.Info -> {
                                    val stream = selectedStream
                                    if (stream != null && selectedProgramme != null) {
                                        programmeDetails = stream to selectedProgramme
                                    }
                                    true
                                }
                                Key.DirectionUp -> {
                                    if (selectedChannelIndex > 0) {
                                        selectedChannelIndex--
                                    } else {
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
                TvGuideTimelineHeader(visibleStartEpochSeconds, nowEpochSeconds, cursorEpochSeconds)
                Spacer(Modifier.height(4.dp))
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
                        // Stream ids must be unique within the list; a group listing the same id
                        // twice would repeat a key.
                        itemsIndexed(channels, key = { _, stream -> stream.id }) { index, stream ->
                            TvGuideChannelRow(
                                stream = stream,
                                programmes = programmesByStreamId[stream.id].orEmpty(),
                                remindedStarts = remindedStartsByChannel[stream.id].orEmpty(),
                                windowStartEpochSeconds = visibleStartEpochSeconds,
                                nowEpochSeconds = nowEpochSeconds,
                                cursorEpochSeconds = cursorEpochSeconds,
                                selected = guidePaneActive && index == selectedChannelIndex,
                                onClick = { onPlayStream(stream, channels) },
                                onProgrammeDetails = { programme -> programmeDetails = stream to programme },
                            )
                        }
                    }
                }
            }
        }
    }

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
                add(
                    BelvaLinContextAction("up", "Move group up", groupIndex > 0) {
                        // The move runs on the composition scope while the menu closes at once. On
                        // success the list is reapplied through updateGroups, so the moved group
                        // stays selected.
                        scope.launch {
                            runCatching { groupStore.move(session, groupProfileId, group.id, -1) }
                                .onSuccess(::updateGroups)
                                .onFailure { errorMessage = it.message }
                        }
                        categoryMenu = null
                    },
                )
                add(
                    BelvaLinContextAction("down", "Move group down", groupIndex < groups.lastIndex) {
                        scope.launch {
                            runCatching { groupStore.move(session, groupProfileId, group.id, 1) }
                                .onSuccess(::updateGroups)
                                .onFailure { errorMessage = it.message }
                        }
                        categoryMenu = null
                    },
                )
            } else if (features.favourites && category.id != TV_GUIDE_FAVOURITES_ID) {
                val pinned = favourites.categories.any { it.id == category.id }
                add(
                    BelvaLinContextAction("pin", if (pinned) "Unpin category" else "Pin category") {
                        scope.launch {
                            runCatching { favouriteStore.toggleCategory(session, category) }
                                .onSuccess { favourites = it }
                                .onFailure { errorMessage = it.message }
                        }
                    },
                )
            }
        }
        BelvaLinContextMenu(category.name, actions, { categoryMenu = null })
    }

    channelMenu?.let { stream ->
        val actions = buildList {
            add(BelvaLinContextAction("watch", "Watch channel") { onPlayStream(stream, channels) })
            if (tvLibrary != null) {
                add(
                    BelvaLinContextAction("record", "Record now") {
                        tvLibrary.recordNow(stream, programmesByStreamId[stream.id].orEmpty())
                    },
                )
                if (stream.tvArchiveDays != 0) {
                    add(BelvaLinContextAction("catch-up", "Catch-up") { tvLibrary.openCatchUp(stream) })
                }
                add(BelvaLinContextAction("recordings", "Recordings", onClick = tvLibrary.openLibrary))
            }
            // Offered only when a programme lies under the cursor time, matching what Details
            // would show.
            programmeAt(programmesByStreamId[stream.id] ?: emptyList(), cursorEpochSeconds)?.let { programme ->
                add(BelvaLinContextAction("programme", "Programme details") { programmeDetails = stream to programme })
            }
            add(
                BelvaLinContextAction("groups", "Add to channel group") {
                    groupDialogStream = stream
                    groupDialogGroupId = null
                    groupsDialogOpen = true
                },
            )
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
                                .onSuccess { favourites = it }
                                .onFailure { errorMessage = it.message }
                        }
                    },
                )
            }
        }
        BelvaLinContextMenu(stream.name, actions, { channelMenu = null })
    }

    programmeDetails?.let { (stream, programme) ->
        BelvaLinProgrammeDetailsDialog(
            stream,
            programme,
            { onPlayStream(stream, channels) },
            { programmeDetails = null },
        )
    }

    if (remindersOpen) {
        BelvaLinProgrammeRemindersDialog({ remindersOpen = false })
    }
}

/*
 * Shows two live channels at once, each screen owning its own ExoPlayer, plus a dialog for
 * choosing a screen's channel. MultiViewContent keeps a two-slot list of streams, which slot's
 * picker is open and which screen has focus. Focus reports from the tiles decide which player has
 * sound, and the picker's selection is written back into the slot that opened it. Each player
 * loads its URL again whenever retryKey changes, and its listener is handed requestRecovery, which
 * schedules up to three delayed re-prepares before the error is shown through onStatus. The picker
 * loads categories once per session, then the channels and guide programmes of the chosen
 * category.
 */
package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import uk.co.belvalin.data.iptv.LiveStreamPreferenceStore
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamGuideClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.buildXtreamLiveStreamUrl

/**
 * Number of delayed re-prepares requestRecovery grants per load; with 3 the waits are 1.5 s, 3 s
 * and 4.5 s, and the fourth request shows the error instead.
 */
private const val MULTI_VIEW_MAX_RECOVERY_ATTEMPTS = 3

/**
 * Multi-view: two live channels side by side, each on its own player. Left and right move between
 * the two screens and only the focused one is heard; OK on an empty screen picks its channel, on a
 * playing one it offers to change, retry, close or watch it full screen through [onPlayChannel].
 */
@Composable
fun MultiViewContent(
    session: XtreamSession,
    onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit,
) {
    // One nullable slot per screen, where null means empty; keyed on session, so a new session
    // starts both screens empty. Its size sets how many tiles are drawn and must match the two
    // requesters in tileFocus, because each tile looks up tileFocus[index].
    val tiles = remember(session) { mutableStateListOf<XtreamStream?>(null, null) }
    // Index of the screen whose picker is open, or null while no picker is shown.
    var pickingTile by remember(session) { mutableStateOf<Int?>(null) }
    // Not keyed on session, so it keeps the last focused screen across sessions; it decides which
    // tile is audible.
    var focusedTile by remember { mutableIntStateOf(0) }
    val tileFocus = remember { listOf(FocusRequester(), FocusRequester()) }

    // Focuses the first screen once, when the page first composes.
    LaunchedEffect(Unit) { requestBelvaLinFocusAfterComposition(tileFocus[0]) }

    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 24.dp)) {
        BelvaLinPageIntro(title = "Multi-view", subtitle = "Two channels side by side. Press OK on a screen to choose its channel.")
        Spacer(Modifier.height(14.dp))
        // weight(1f) gives this row the height left under the intro; the preview key handler
        // receives both screens' requesters.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onPreviewKeyEvent(DualFullScreenKeyHandler(tileFocus)),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tiles.forEachIndexed { index, stream ->
                MultiViewTile(
                    session = session,
                    index = index,
                    stream = stream,
                    audible = focusedTile == index,
                    focusRequester = tileFocus[index],
                    onFocused = { focusedTile = index },
                    onChoose = { pickingTile = index },
                    onClose = { tiles[index] = null },
                    onFullScreen = { playing -> onPlayChannel(playing, tiles.filterNotNull()) },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
    }

    pickingTile?.let { index ->
        MultiViewPicker(
            session = session,
            selectedStreamIds = tiles.mapNotNullTo(HashSet()) { it?.id },
            onSelect = { stream ->
                tiles[index] = stream
                pickingTile = null
            },
            onDismiss = { pickingTile = null },
        )
    }
}

/** One screen of the multi-view, playing [stream] on a player of its own, or asking for a channel. */
@Composable
private fun MultiViewTile(
    session: XtreamSession,
    index: Int,
    stream: XtreamStream?,
    audible: Boolean,
    focusRequester: FocusRequester,
    onFocused: () -> Unit,
    onChoose: () -> Unit,
    onClose: () -> Unit,
    onFullScreen: (XtreamStream) -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // These three are keyed on the stream id, so changing or closing the channel clears the menu,
    // the status and the retry count.
    var showActions by remember(stream?.id) { mutableStateOf(false) }
    var status by remember(stream?.id) { mutableStateOf(MultiViewPlaybackStatus()) }
    var retryKey by remember(stream?.id) { mutableIntStateOf(0) }
    Box(
        modifier = modifier
            .clip(BelvaLinShapes.compact)
            .background(Color.Black)
            .border(if (focused) 2.dp else 1.dp, if (focused) focusBorder else glassBorderStrong, BelvaLinShapes.compact)
            .focusRequester(focusRequester)
            .onFocusChanged {
                focused = it.isFocused
                // Reporting focus upward lets the parent make this screen the audible one.
                if (it.isFocused) onFocused()
            }
            .testTag("multiview-tile:$index")
            .clickable { if (stream == null) onChoose() else showActions = true },
        contentAlignment = Alignment.Center,
    ) {
        if (stream == null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Screen ${index + 1}", color = primaryText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(status.label, color = secondaryTextBright, fontSize = 10.sp)
            }
        } else {
            MultiViewPlayer(
                session = session,
                stream = stream,
                audible = audible,
                retryKey = retryKey,
                onStatus = { status = it },
                modifier = Modifier.fillMaxSize(),
            )
            // Spinner over the video while the status says it is buffering, for example during
            // "Reconnecting…".
            if (status.buffering) {
                CircularProgressIndicator(color = accent, strokeWidth = 2.dp)
            }
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stream.name,
                    modifier = Modifier.weight(1f),
                    color = primaryText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    status.label,
                    color = if (status.error) danger else secondaryTextBright,
                    fontSize = 9.sp,
                    maxLines = 1,
                )
            }
        }
    }
    // The menu needs a stream for its title and actions, so it is never shown on an empty screen.
    if (showActions && stream != null) {
        BelvaLinContextMenu(
            title = stream.name,
            actions = listOf(
                BelvaLinContextAction("channel", "Change channel") { onChoose() },
                BelvaLinContextAction("retry", "Retry") { retryKey += 1 },
                BelvaLinContextAction("fullscreen", "Watch full screen") { onFullScreen(stream) },
                BelvaLinContextAction("close", "Close screen", destructive = true) { onClose() },
            ),
            onDismiss = { showActions = false },
        )
    }
}

/**
 * The player of one multi-view screen. A failure or an ended stream is retried a few times, each a
 * little later, before the screen shows the error; [retryKey] starts again from the first try.
 */
@Composable
private fun MultiViewPlayer(
    session: XtreamSession,
    stream: XtreamStream,
    audible: Boolean,
    retryKey: Int,
    onStatus: (MultiViewPlaybackStatus) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Built once per session and stream id, so the saved stream format is read only then; a null
    // URL is reported as unavailable by the load effect.
    val streamUrl = remember(session, stream.id) {
        buildXtreamLiveStreamUrl(session, stream, LiveStreamPreferenceStore(context).loadFormat())
    }
    // One ExoPlayer per channel: a new stream id builds a new player, and the DisposableEffect
    // keyed on the old one releases it.
    val player = remember(stream.id) {
        ExoPlayer.Builder(context.applicationContext)
            .setRenderersFactory(BelvaLinRenderersFactory(context.applicationContext))
            .build()
    }
    // These are keyed on the stream id and handed to the listener, so every new channel starts
    // with fresh playback and recovery state.
    val playbackState = remember(stream.id) { mutableIntStateOf(Player.STATE_IDLE) }
    val recoveryAttempt = remember(stream.id) { mutableIntStateOf(0) }
    val recoveryPending = remember(stream.id) { mutableStateOf(false) }
    // The listener and requestRecovery read onStatus through this holder, so they always call the
    // latest callback without registering again.
    val currentOnStatus = rememberUpdatedState(onStatus)
    // Each call under the limit raises the attempt and sets recovery pending, for example from 0
    // to 1 with "Reconnecting…" and attempt 1; once the attempt reaches 3, the next call clears
    // pending and shows its reason as an error.
    val requestRecovery: (String) -> Unit = { reason ->
        if (recoveryAttempt.intValue < MULTI_VIEW_MAX_RECOVERY_ATTEMPTS) {
            recoveryAttempt.intValue += 1
            recoveryPending.value = true
            currentOnStatus.value(
                MultiViewPlaybackStatus(label = "Reconnecting…", buffering = true, recoveryAttempt = recoveryAttempt.intValue),
            )
        } else {
            recoveryPending.value = false
            currentOnStatus.value(MultiViewPlaybackStatus(label = reason, error = true, recoveryAttempt = recoveryAttempt.intValue))
        }
    }
    // The listener is added once per player; on dispose, caused by a channel change or the tile
    // leaving composition, it is removed before the player is released.
    DisposableEffect(player) {
        val listener = MultiViewPlaybackListener(player, requestRecovery, playbackState, recoveryAttempt, recoveryPending, currentOnStatus)
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // Runs again on a new player, URL or retryKey, and resets the counters first, so a manual
    // retry gets three fresh tries.
    LaunchedEffect(player, streamUrl, retryKey) {
        recoveryAttempt.intValue = 0
        recoveryPending.value = false
        if (streamUrl == null) {
            currentOnStatus.value(MultiViewPlaybackStatus(label = "Channel unavailable", error = true))
            return@LaunchedEffect
        }
        // The media item is set and playWhenReady is raised before prepare, so playback starts as
        // soon as the stream is ready.
        player.setMediaItem(MediaItem.fromUri(streamUrl))
        player.playWhenReady = true
        player.prepare()
    }
    // Relaunches whenever pending or the attempt changes; a newer request during the wait cancels
    // the old coroutine and starts the longer delay.
    LaunchedEffect(recoveryPending.value, recoveryAttempt.intValue) {
        if (!recoveryPending.value) return@LaunchedEffect
        // Each try waits a little longer: 1.5 s, 3 s, then 4.5 s.
        delay(1_500L * recoveryAttempt.intValue)
        // Pending is cleared before re-preparing, so the next failure can raise it again and
        // schedule the next try.
        recoveryPending.value = false
        player.prepare()
        player.playWhenReady = true
    }
    // Only the focused screen is heard.
    LaunchedEffect(player, audible) { player.volume = if (audible) 1f else 0f }
    // The PlayerView is never focusable and has no controller, so D-pad focus stays on the Compose
    // tile; update binds the new player when the channel changes, because the factory runs only
    // once.
    AndroidView(
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                isFocusable = false
                isFocusableInTouchMode = false
                this.player = player
            }
        },
        update = { if (it.player !== player) it.player = player },
        modifier = modifier,
    )
}

/** Picks a channel for a multi-view screen: a category, then one of its channels. */
@Composable
private fun MultiViewPicker(
    session: XtreamSession,
    selectedStreamIds: Set<String>,
    onSelect: (XtreamStream) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val categoriesState = remember(session) { mutableStateOf<List<XtreamCategory>>(emptyList()) }
    val selectedCategoryIdState = remember(session) { mutableStateOf("") }
    val channelsState = remember(session) { mutableStateOf<List<XtreamStream>>(emptyList()) }
    val previewStreamState = remember(session) { mutableStateOf<XtreamStream?>(null) }
    val programmesByStreamIdState = remember(session) { mutableStateOf<Map<String, List<XtreamEpgProgramme>>>(emptyMap()) }
    // A snapshot of the time that is refreshed only when a category's channels load; the current
    // programme is found against it and does not move on by itself.
    val nowEpochSecondsState = remember { mutableLongStateOf(System.currentTimeMillis() / 1000L) }
    var loading by remember(session) { mutableStateOf(true) }
    val firstCategoryFocus = remember { FocusRequester() }

    // Categories load once per session; on failure the list stays empty, but loading still ends
    // and focus is still requested.
    LaunchedEffect(session) {
        XtreamContentRepository.getLiveCategories(context, session).onSuccess { categories ->
            categoriesState.value = categories
            // Selects the first category only if none is chosen yet; an empty list leaves the id
            // empty, which keeps the channel effect idle.
            if (selectedCategoryIdState.value.isEmpty()) selectedCategoryIdState.value = categories.firstOrNull()?.id.orEmpty()
        }
        loading = false
        requestBelvaLinFocusAfterComposition(firstCategoryFocus)
    }
    // Runs again for every category chosen; a failed channel load shows an empty list instead of
    // an error.
    LaunchedEffect(session, selectedCategoryIdState.value) {
        val categoryId = selectedCategoryIdState.value
        if (categoryId.isEmpty()) return@LaunchedEffect
        val channels = XtreamContentRepository.getLiveStreams(context, session, categoryId).getOrDefault(emptyList())
        channelsState.value = channels
        nowEpochSecondsState.longValue = System.currentTimeMillis() / 1000L
        // New programmes are merged into the map, so guide data from earlier categories is kept
        // and entries with the same stream id are replaced.
        XtreamGuideClient.getProgrammesForStreams(context, session, channels)
            .onSuccess { programmesByStreamIdState.value = programmesByStreamIdState.value + it }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BelvaLinFocusRegion("multiview-picker", true) {
            // Back closes the picker without changing the screen.
            BackHandler(onBack = onDismiss)
            Column(
                Modifier
                    .fillMaxSize()
                    .background(appBackground.copy(alpha = 0.92f))
                    .padding(horizontal = 34.dp, vertical = 26.dp)
                    .testTag("multiview-picker"),
            ) {
                BelvaLinPageIntro(
                    title = "Choose a channel",
                    subtitle = previewStreamState.value?.let { preview ->
                        val now = nowEpochSecondsState.longValue
                        val programme = programmesByStreamIdState.value[preview.id].orEmpty()
                            .firstOrNull { now >= it.startEpochSeconds && now < it.endEpochSeconds }
                        listOfNotNull(preview.name, programme?.title).joinToString("  ·  ")
                    }.orEmpty(),
                )
                Spacer(Modifier.height(12.dp))
                // Shown until the category request finishes, whether it succeeded or not.
                if (loading) {
                    BelvaLinLoadingState("Loading channels")
                } else {
                    Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        val categories = categoriesState.value
                        LazyColumn(Modifier.width(200.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            // Items are keyed by category id; CategoryItemContent returns the
                            // row's content, which is invoked with this item scope and index.
                            itemsIndexed(categories, key = { _, category -> category.id }) { index, _ ->
                                CategoryItemContent(categories, firstCategoryFocus, selectedCategoryIdState, categoriesState)
                                    .invoke(this, index)
                            }
                        }
                        val channels = channelsState.value
                        LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Channel rows are keyed by stream id and built the same way, with the
                            // selected ids, the preview state and the guide data they need.
                            itemsIndexed(channels, key = { _, channel -> channel.id }) { index, _ ->
                                ChannelItemContent(
                                    channels,
                                    selectedStreamIds,
                                    previewStreamState,
                                    onSelect,
                                    programmesByStreamIdState,
                                    nowEpochSecondsState,
                                ).invoke(this, index)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A category of the multi-view picker. */
@Composable
internal fun MultiViewPickerRow(
    title: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier goes on the wrapping Box rather than on the row itself.
    Box(modifier) {
        BelvaLinListRow(title = title, selected = selected, onClick = onClick)
    }
}

/**
 * A channel of the multi-view picker with its number and current programme; focusing it previews
 * its programme, and one already on a screen shows as selected.
 */
@Composable
internal fun MultiViewChannelRow(
    number: Int,
    channel: XtreamStream,
    programmeTitle: String?,
    selected: Boolean,
    onPreview: () -> Unit,
    onSelect: () -> Unit,
) {
    // hasFocus is also true while the button inside holds focus, so moving the D-pad onto a
    // channel previews it.
    Box(Modifier.fillMaxWidth().onFocusChanged { if (it.hasFocus) onPreview() }) {
        BelvaLinActionButton(
            text = "${number.toString().padStart(2, '0')}  ${channel.name}",
            onClick = onSelect,
            modifier = Modifier.fillMaxWidth(),
            selected = selected,
            focusKey = "multiview-channel:${channel.id}",
            supportingText = programmeTitle,
            testTag = "multiview-channel:${channel.id}",
        )
    }
}

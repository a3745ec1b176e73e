package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.MediaServerContinueWatchingClient
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerResumeItem
import uk.co.belvalin.data.iptv.MediaServerSession

@Composable
fun MediaServerContinueWatchingContent(
    session: MediaServerSession?,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val settingsStore = remember(context) { BelvaLinSettingsStore(context.applicationContext) }
    // Keyed on session, so switching sessions clears the old list.
    var items by remember(session) { mutableStateOf<List<MediaServerResumeItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var playingItem by remember { mutableStateOf<MediaServerPlaybackItem?>(null) }
    var selectedSeries by remember { mutableStateOf<MediaServerResumeItem?>(null) }
    var currentEpisodes by remember { mutableStateOf<List<MediaServerPlaybackItem>>(emptyList()) }
    var nextEpisodes by remember { mutableStateOf<List<MediaServerPlaybackItem>>(emptyList()) }
    var playbackRefreshNonce by remember { mutableIntStateOf(0) }
    val firstFocusRequester = remember { FocusRequester() }
    // Keep one entry per series for episodes, and one entry per standalone item.
    val groupedItems = remember(items) {
        val seenGroups = mutableSetOf<String>()
        items.filter { item ->
            val groupKey = if (item.type.equals("Episode", ignoreCase = true) && (!item.seriesId.isNullOrBlank() || !item.seriesName.isNullOrBlank())) {
                "series:${item.seriesId ?: item.seriesName?.lowercase()}"
            } else {
                "item:${item.id}"
            }
            // add() returns true only for a key not seen yet, so the first item of each group is
            // kept and the server's order is preserved; later episodes of the same series are
            // dropped.
            seenGroups.add(groupKey)
        }
    }

    // This is disabled during playback so the player handles back itself. The first press closes
    // the picker and the second leaves the screen.
    BackHandler(enabled = playingItem == null) {
        if (selectedSeries != null) {
            selectedSeries = null
        } else {
            onBack()
        }
    }

    // Bumping playbackRefreshNonce re-runs this load, so positions saved in the player show up in
    // the list.
    LaunchedEffect(session, playbackRefreshNonce) {
        if (session == null) {
            isLoading = false
            return@LaunchedEffect
        }

        isLoading = true
        error = null
        MediaServerContinueWatchingClient.getContinueWatching(session)
            .onSuccess { items = it }
            .onFailure { error = it.message ?: "Unable to load Media Server Continue Watching." }
        isLoading = false
    }

    LaunchedEffect(groupedItems) {
        // This is skipped while playing, so a reload triggered by saved progress does not take
        // focus from the player.
        if (groupedItems.isNotEmpty() && playingItem == null) {
            requestBelvaLinFocusAfterComposition(firstFocusRequester)
        }
    }

    if (session == null) {
        MediaServerContinueWatchingMessage("Media Server is not connected", "Connect Media Server from Accounts.")
        return
    }

    // The picker shows only while nothing is playing. selectedSeries stays set during playback, so
    // leaving the player returns to the picker, not the list.
    selectedSeries?.takeIf { playingItem == null }?.let { series ->
        MediaServerContinueWatchingSeriesPicker(
            session = session,
            series = series,
            onEpisodeSelected = { previousItems, episode, nextUpItems ->
                currentEpisodes = previousItems
                playingItem = episode.toPlaybackItem(series)
                nextEpisodes = nextUpItems
            },
            onClose = { selectedSeries = null }
        )
        // Returning here keeps the list from drawing behind the picker.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BelvaLinBackButton("Back", onClick = onBack)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Continue Watching",
            color = primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Media Server",
            color = BelvaLinThemedColor(0xFF8297AAL),
            fontSize = 9.sp
        )
        Spacer(modifier = Modifier.height(16.dp))

        when {
            isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                BelvaLinLoadingState("Loading Media Server…")
            }

            // Error is checked before items, so list entries kept from an earlier load stay hidden
            // after a failure.
            error != null -> MediaServerContinueWatchingMessage("Continue Watching unavailable", error.orEmpty())
            groupedItems.isNotEmpty() -> BelvaLinFocusRegion(key = "continue-list") {
                MediaServerContinueWatchingList(
                    items = groupedItems,
                    itemMinWidth = 300.dp,
                    itemMaxWidth = 360.dp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(bottom = 12.dp, end = 18.dp),
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) { item, itemModifier ->
                MediaServerContinueWatchingCard(
                    item = item,
                    poster = session.bitmapPoster(item.primaryImageTag, item.posterUrl),
                    modifier = itemModifier
                        .then(if (item == groupedItems.first()) Modifier.focusRequester(firstFocusRequester) else Modifier)
                        .clickable {
                            // Only episodes with a non-blank seriesId open the picker. An episode
                            // grouped by series name alone plays directly.
                            if (item.type.equals("Episode", ignoreCase = true) && !item.seriesId.isNullOrBlank()) {
                                selectedSeries = item
                            } else {
                                // A standalone item has no neighbours, so the previous and next
                                // controls get empty lists.
                                currentEpisodes = emptyList()
                                nextEpisodes = emptyList()
                                // The thumb image is preferred over the primary one. Playback
                                // starts 10,000,000 ticks past the saved position, so a saved 0
                                // starts at 10,000,000.
                                playingItem = MediaServerPlaybackItem(item.id, item.name, item.type, item.imageTags["Thumb"] ?: item.primaryImageTag, item.imageTag, item.backdropImageTag, null, item.runtimeTicks, item.positionTicksOrZero + 10_000_000L, 0f, item.canPlay, item.playUrl)
                            }
                        }
                )
                }
            }

            else -> MediaServerContinueWatchingMessage("Nothing to resume", "Media Server does not currently have any resumable videos for this user.")
        }
    }

    // This is drawn after the Column so the player covers the list.
    playingItem?.let { item ->
        val previousEpisode = currentEpisodes.lastOrNull()
        val nextEpisode = nextEpisodes.firstOrNull()
        // The setting is reloaded on each recomposition, so changes apply to the next episode.
        val autoplayNextEpisode = settingsStore.loadAutoplayNextEpisode()
        MediaServerPlayerScreen(
            session = session,
            item = item,
            previousEpisode = previousEpisode,
            nextEpisode = nextEpisode,
            autoplayNextEpisode = autoplayNextEpisode,
            onProgressSaved = { playbackRefreshNonce++ },
            onBack = {
                currentEpisodes = emptyList()
                playingItem = null
                nextEpisodes = emptyList()
                playbackRefreshNonce++
            },
            onNextEpisode = {
                nextEpisodes.firstOrNull()?.let { next ->
                    currentEpisodes = currentEpisodes + listOfNotNull(playingItem)
                    // currentEpisodes works as a stack of played episodes and nextEpisodes as a
                    // queue. Moving forward pushes the current item and pops the head of the
                    // queue.
                    nextEpisodes = nextEpisodes.drop(1)
                    playingItem = next
                    playbackRefreshNonce++
                }
            },
            onPreviousEpisode = {
                currentEpisodes.lastOrNull()?.let { previous ->
                    nextEpisodes = listOfNotNull(playingItem) + nextEpisodes
                    // This mirrors onNextEpisode. The current item goes back to the front of the
                    // queue.
                    currentEpisodes = currentEpisodes.dropLast(1)
                    playingItem = previous
                    playbackRefreshNonce++
                }
            },
            onPlaybackFinished = {
                playingItem = null
                playbackRefreshNonce++
            }
        )
    }
}

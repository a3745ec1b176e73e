/*
 * Shows the media server's resumable videos as a grid of cards, opens a season and episode picker
 * for series episodes, and hosts the player. A load effect keyed on the session and a refresh
 * counter fills the resume list, which is grouped so each series shows one card. A card click
 * either selects a series, which swaps the grid for the picker, or builds a playback item
 * directly. The picker splits the season's episodes into earlier, chosen and later lists, which
 * become the previous and next queues around the playing item. Player callbacks move items between
 * those queues and bump the counter so the list reloads.
 */
package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerContinueWatchingClient
import uk.co.belvalin.data.iptv.MediaServerEpisode
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerResumeItem
import uk.co.belvalin.data.iptv.MediaServerSeason
import uk.co.belvalin.data.iptv.MediaServerSession

@Composable
fun MediaServerContinueWatchingContent(
    session: MediaServerSession?,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Remembered per context and built from the application context, so recompositions reuse one
    // store.
    val settingsStore = remember(context) { BelvaLinSettingsStore(context.applicationContext) }
    // Keyed on the session, so a different session starts again from an empty list.
    var items by remember(session) { mutableStateOf<List<MediaServerResumeItem>>(emptyList()) }
    // Starts true so the first frame shows the loader rather than the "Nothing to resume" message
    // before the first fetch returns.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var playingItem by remember { mutableStateOf<MediaServerPlaybackItem?>(null) }
    var selectedSeries by remember { mutableStateOf<MediaServerResumeItem?>(null) }
    var currentEpisodes by remember { mutableStateOf<List<MediaServerPlaybackItem>>(emptyList()) }
    var nextEpisodes by remember { mutableStateOf<List<MediaServerPlaybackItem>>(emptyList()) }
    // Incrementing this restarts the load effect below, which refetches the resume list after
    // playback changes or ends.
    var playbackRefreshNonce by remember { mutableIntStateOf(0) }
    // Attached only to the first grid card, so focus can be placed there after each load.
    val firstFocusRequester = remember { FocusRequester() }
    // Keep one entry per series for episodes, and one entry per standalone item.
    val groupedItems = remember(items) {
        // filter keeps an item only when add returns true, which happens just for the first item
        // with a given key. For example, two episodes with series id "a" both map to "series:a",
        // so only the earlier one in server order stays. The key falls back to the lower-cased
        // series name when the id is null.
        val seenGroups = mutableSetOf<String>()
        items.filter { item ->
            val groupKey = if (item.type.equals("Episode", ignoreCase = true) && (!item.seriesId.isNullOrBlank() || !item.seriesName.isNullOrBlank())) {
                "series:${item.seriesId ?: item.seriesName?.lowercase()}"
            } else {
                "item:${item.id}"
            }
            // add returns false for a key already in the set, which drops the duplicate.
            seenGroups.add(groupKey)
        }
    }

    // Disabled while the player is open, so back presses are left to the player. Otherwise back
    // first closes the series picker and only then leaves the screen.
    BackHandler(enabled = playingItem == null) {
        if (selectedSeries != null) {
            selectedSeries = null
        } else {
            onBack()
        }
    }

    // Runs again on a new session and on every refresh-counter bump.
    LaunchedEffect(session, playbackRefreshNonce) {
        // With no session there is nothing to fetch; the not-connected message below is shown
        // instead.
        if (session == null) {
            isLoading = false
            return@LaunchedEffect
        }

        // The error is cleared before each attempt, so a later success removes an earlier failure
        // message. On failure, items keeps its previous value.
        isLoading = true
        error = null
        MediaServerContinueWatchingClient.getContinueWatching(session)
            .onSuccess { items = it }
            .onFailure { error = it.message ?: "Unable to load Media Server Continue Watching." }
        // Cleared after either outcome, so the when block below can choose between the error, the
        // list and the empty message.
        isLoading = false
    }

    // Each new grouped list moves focus to the first card, unless the player is open.
    LaunchedEffect(groupedItems) {
        if (groupedItems.isNotEmpty() && playingItem == null) {
            requestBelvaLinFocusAfterComposition(firstFocusRequester)
        }
    }

    // Placed after the effects, so the back handler and effects are set up even when there is no
    // session.
    if (session == null) {
        MediaServerContinueWatchingMessage("Media Server is not connected", "Connect Media Server from Accounts.")
        return
    }

    // The picker shows only while nothing is playing. When an episode starts from the picker,
    // selectedSeries stays set, so closing the player returns to the picker rather than to the
    // grid.
    selectedSeries?.takeIf { playingItem == null }?.let { series ->
        val seriesLabel = series.seriesName ?: series.name
        // The three lists from the picker become the previous queue, the playing item and the next
        // queue, all labelled with the same series name.
        MediaServerContinueWatchingSeriesPicker(
            session = session,
            resumeItem = series,
            onPlayEpisode = { previousItems, episode, nextUpItems ->
                currentEpisodes = previousItems.map { it.toContinueWatchingPlaybackItem(seriesLabel) }
                playingItem = episode.toContinueWatchingPlaybackItem(seriesLabel)
                nextEpisodes = nextUpItems.map { it.toContinueWatchingPlaybackItem(seriesLabel) }
            },
            onBack = { selectedSeries = null }
        )
        // Stops here so the grid and player are not composed while the picker is shown.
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

        // Order matters: loading wins over error and error wins over the list. Since every refresh
        // sets isLoading, the grid is replaced by the loader while it reloads.
        when {
            isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                BelvaLinLoadingState("Loading Media Server…")
            }

            // error is a delegated property, so it cannot be smart-cast; orEmpty gives a non-null
            // String.
            error != null -> MediaServerContinueWatchingMessage("Continue Watching unavailable", error.orEmpty())
            groupedItems.isNotEmpty() -> BelvaLinFocusRegion(key = "continue-list") {
                // Cards are at least 300dp per column and at most 360dp wide. The weight lets the
                // grid take the height left under the header.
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
                    session = session,
                    item = item,
                    focusRequester = if (item == groupedItems.first()) firstFocusRequester else null,
                    modifier = itemModifier,
                    onClick = {
                            if (item.type.equals("Episode", ignoreCase = true) && !item.seriesId.isNullOrBlank()) {
                                // Only episodes with a series id open the picker, because the
                                // picker needs that id to load seasons. Episodes grouped only by
                                // series name play directly.
                                selectedSeries = item
                            } else {
                                // Standalone playback has no neighbours, so both queues are
                                // emptied and the previous and next episodes are null.
                                currentEpisodes = emptyList()
                                nextEpisodes = emptyList()
                                // The resume position is passed through unchanged from the item's
                                // playback position.
                                playingItem = MediaServerPlaybackItem(
                                    id = item.id,
                                    name = item.name,
                                    resumePositionTicks = item.playbackPositionTicks,
                                    runTimeTicks = item.runTimeTicks,
                                    mediaType = item.type,
                                    seriesName = item.seriesName,
                                    seasonNumber = item.seasonNumber,
                                    episodeNumber = item.episodeNumber,
                                )
                            }
                        }
                )
                }
            }

            else -> MediaServerContinueWatchingMessage("Nothing to resume", "Media Server does not currently have any resumable videos for this user.")
        }
    }

    // Composed whenever something is playing. The grid above stays composed, so its state survives
    // playback.
    playingItem?.let { item ->
        val previousEpisode = currentEpisodes.lastOrNull()
        val nextEpisode = nextEpisodes.firstOrNull()
        // Read from the store on each recomposition while playing, so a changed setting is picked
        // up on the next pass.
        val autoplayNextEpisode = settingsStore.loadAutoplayNextEpisode()
        MediaServerPlayerScreen(
            session = session,
            item = item,
            previousEpisode = previousEpisode,
            nextEpisode = nextEpisode,
            autoplayNextEnabled = autoplayNextEpisode,
            onPlaybackChanged = { playbackRefreshNonce++ },
            onBack = {
                currentEpisodes = emptyList()
                playingItem = null
                nextEpisodes = emptyList()
                playbackRefreshNonce++
            },
            onPlayNext = {
                nextEpisodes.firstOrNull()?.let { next ->
                    currentEpisodes = currentEpisodes + listOfNotNull(playingItem)
                    // Example: with earlier [E1, E2], E3 playing and next [E4, E5], this leaves
                    // earlier [E1, E2, E3], E4 playing and next [E5]. It does nothing when the
                    // next queue is empty.
                    nextEpisodes = nextEpisodes.drop(1)
                    playingItem = next
                    playbackRefreshNonce++
                }
            },
            onPlayPrevious = {
                currentEpisodes.lastOrNull()?.let { previous ->
                    nextEpisodes = listOfNotNull(playingItem) + nextEpisodes
                    // The reverse of play-next: with earlier [E1, E2], E3 playing and next [E4],
                    // this leaves earlier [E1], E2 playing and next [E3, E4].
                    currentEpisodes = currentEpisodes.dropLast(1)
                    playingItem = previous
                    playbackRefreshNonce++
                }
            },
            onFinished = {
                playingItem = null
                playbackRefreshNonce++
            }
        )
    }
}

/**
 * The resume cards in an adaptive grid: each column is at least itemMinWidth wide and each card is
 * capped at itemMaxWidth.
 */
@Composable
private fun MediaServerContinueWatchingList(
    items: List<MediaServerResumeItem>,
    itemMinWidth: Dp,
    itemMaxWidth: Dp,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    itemContent: @Composable (MediaServerResumeItem, Modifier) -> Unit,
) {
    // Adaptive cells fit as many columns as allow the minimum width. Each card's widthIn cap keeps
    // wide columns from stretching cards past the maximum.
    androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
        columns = androidx.compose.foundation.lazy.grid.GridCells.Adaptive(itemMinWidth),
        modifier = modifier,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Lazy grid keys must be unique. Grouping keeps at most one episode per series id, so the
        // "series:" keys do not repeat.
        items(items, key = { resumeItemKey(it) }) { item ->
            itemContent(item, Modifier.widthIn(max = itemMaxWidth))
        }
    }
}

// Episodes of the same series share one grid key.
private fun resumeItemKey(it: MediaServerResumeItem): Any =
    if (it.type.equals("Episode", ignoreCase = true) && !it.seriesId.isNullOrBlank()) "series:${it.seriesId}" else it.id

/**
 * Draws one resume card: an image with a progress bar along the bottom, then a one-line title and
 * an optional subtitle. The border and title colours follow focus.
 */
@Composable
internal fun MediaServerContinueWatchingCard(
    session: MediaServerSession,
    item: MediaServerResumeItem,
    focusRequester: FocusRequester?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Updated by onFocusChanged below, and drives the border and title colours.
    var focused by remember { mutableStateOf(false) }
    var cardModifier = modifier.fillMaxWidth()
    // Only the first card gets the requester used by the screen's initial focus request.
    if (focusRequester != null) {
        cardModifier = cardModifier.focusRequester(focusRequester)
    }
    // A backdrop URL is built only when the item has a backdrop tag.
    val backdropUrl = if (!item.backdropImageTag.isNullOrBlank()) {
        MediaServerClient.buildImageUrl(session, item.id, "Backdrop", item.backdropImageTag, 900)
    } else {
        null
    }
    // Built from the item's own image type and tag, at the same 900 width as the backdrop.
    val primaryUrl = MediaServerClient.buildImageUrl(session, item.id, item.imageType, item.imageTag, 900)
    // The backdrop is preferred; the item's own image is the fallback.
    val imageUrl = backdropUrl ?: primaryUrl

    // The remembered-focus key uses the item id, with the first card's requester passed along when
    // present.
    Column(
        modifier = cardModifier
            .belvaLinRememberFocus("continue:${item.id}", focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(94.dp)
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0xFF22384A))
                .border(
                    1.dp,
                    if (focused) BelvaLinThemedColor(0xFFD1EBFC) else BelvaLinThemedColor(0x4E6E8CA3),
                    BelvaLinShapes.compact,
                )
        ) {
            // Without a URL the box keeps only its plain background and the progress bar.
            if (!imageUrl.isNullOrBlank()) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = item.displayTitle,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Playback progress bar along the bottom edge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(BelvaLinThemedColor(0xCC303946))
            ) {
                // The filled part takes the progress fraction of the bar's width; for example,
                // 0.25 fills a quarter.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(item.progressFraction)
                        .fillMaxHeight()
                        .background(BelvaLinThemedColor(0xFF8ACBFA))
                )
            }
        }
        Spacer(Modifier.height(7.dp))
        Text(
            text = item.displayTitle,
            color = if (focused) Color.White else BelvaLinThemedColor(0xFFE1E8EE),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The subtitle and its spacer appear only when there is a subtitle.
        item.displaySubtitle?.let { subtitle ->
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                color = BelvaLinThemedColor(0xFF9AAEBD),
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Loads the series' seasons, preselects one, then loads that season's episodes into a grid.
 * Picking a season button changes the selected id, which reruns the episode load.
 */
@Composable
private fun MediaServerContinueWatchingSeriesPickerFocusContent(
    session: MediaServerSession,
    item: MediaServerResumeItem,
    onPlayEpisode: (List<MediaServerEpisode>, MediaServerEpisode, List<MediaServerEpisode>) -> Unit,
    onBack: () -> Unit,
) {
    // Without a series id nothing is drawn and no load starts.
    val seriesId = item.seriesId ?: return
    // All picker state is keyed on the series id, so opening another series starts from empty
    // state.
    var seasons by remember(seriesId) { mutableStateOf<List<MediaServerSeason>>(emptyList()) }
    var selectedSeasonId by remember(seriesId) { mutableStateOf<String?>(null) }
    var episodes by remember(seriesId) { mutableStateOf<List<MediaServerEpisode>>(emptyList()) }
    var loadingSeasons by remember(seriesId) { mutableStateOf(true) }
    var loadingEpisodes by remember(seriesId) { mutableStateOf(false) }
    var error by remember(seriesId) { mutableStateOf<String?>(null) }

    // Back always leads to onBack, which in the screen above clears the selected series.
    BackHandler(onBack = onBack)

    // Load the seasons and preselect the one being resumed, falling back to the first.
    LaunchedEffect(session, seriesId) {
        loadingSeasons = true
        error = null
        MediaServerClient.getSeasons(session, seriesId)
            .onSuccess { loaded ->
                seasons = loaded
                // Example: resuming a season 2 episode selects the season whose index number is 2.
                // If none matches, the first season is used, and an empty list leaves the
                // selection null.
                selectedSeasonId = loaded.firstOrNull { season -> season.indexNumber == item.seasonNumber }?.id
                    ?: loaded.firstOrNull()?.id
            }
            .onFailure { error = it.message ?: "Unable to load seasons." }
        loadingSeasons = false
    }

    // Rerun whenever the selected season changes, so each season button click loads that season's
    // episodes.
    LaunchedEffect(session, seriesId, selectedSeasonId) {
        // With no selected season there is nothing to load, and the episode list stays as it is.
        val seasonId = selectedSeasonId ?: return@LaunchedEffect
        loadingEpisodes = true
        // This error is shared with the season load. An episode failure also hides the season row,
        // because the error branch below replaces it.
        error = null
        MediaServerClient.getEpisodes(session, seriesId, seasonId)
            .onSuccess { episodes = it }
            .onFailure { error = it.message ?: "Unable to load episodes." }
        loadingEpisodes = false
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BelvaLinBackButton("Back", onClick = onBack)
        Spacer(modifier = Modifier.height(8.dp))
        Text(item.seriesName ?: item.name, color = primaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(3.dp))
        Text("Continue Watching  •  Choose an episode", color = BelvaLinThemedColor(0xFF8297AA), fontSize = 9.sp)
        Spacer(modifier = Modifier.height(13.dp))
        // Seasons loading shows only a spinner. An error shows the message. Otherwise the season
        // row and episode area are drawn.
        if (loadingSeasons) {
            CircularProgressIndicator(color = BelvaLinThemedColor(0xFF86C8F6), strokeWidth = 1.5.dp)
        } else if (error != null) {
            MediaServerContinueWatchingMessage("Series unavailable", error.orEmpty())
        } else {
            LazyRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // Writing the new id here triggers the episode effect above.
                seriesPickerSeasonItems(seasons, selectedSeasonId) { seasonId -> selectedSeasonId = seasonId }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // While episodes load, the spinner replaces the grid, so the previous season's
            // episodes are not shown.
            if (loadingEpisodes) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BelvaLinThemedColor(0xFF86C8F6), strokeWidth = 1.5.dp)
                }
            } else {
                // Episode cards take columns of at least 190dp.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 190.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 3.dp, top = 4.dp, end = 3.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    seriesPickerEpisodeItems(episodes, session, item, onPlayEpisode)
                }
            }
        }
    }
}

// The season row and episode grid builders of the series picker, and the season button.

internal fun LazyListScope.seriesPickerSeasonItems(
    seasons: List<MediaServerSeason>,
    selectedSeasonId: String?,
    onSelectSeason: (String) -> Unit,
) {
    // The count is taken when the list content is built, and each item reads the list at its
    // index.
    items(
        count = seasons.size,
    ) { index ->
        val season = seasons[index]
        // Comparing with the selected id here means a new selection recomposes every visible
        // season button.
        val selected = season.id == selectedSeasonId
        MediaServerContinueWatchingSeasonButton(
            season = season,
            selected = selected,
            onClick = { onSelectSeason(season.id) },
        )
    }
}

/**
 * Adds one card per episode, keyed by episode id. The card matching the resume item is marked, and
 * a click hands the episodes around it to onPlayEpisode.
 */
internal fun LazyGridScope.seriesPickerEpisodeItems(
    episodes: List<MediaServerEpisode>,
    session: MediaServerSession,
    item: MediaServerResumeItem,
    onPlayEpisode: (List<MediaServerEpisode>, MediaServerEpisode, List<MediaServerEpisode>) -> Unit,
) {
    // itemsIndexed supplies the position used to split the list on click.
    itemsIndexed(
        items = episodes,
        key = { _, episode -> episode.id },
    ) { index, episode ->
        MediaServerContinueWatchingEpisodeCard(
            session = session,
            episode = episode,
            isResumeEpisode = episode.id == item.id,
            onClick = {
                // Episodes before the chosen one, the chosen one, and the ones queued after it
                onPlayEpisode(
                    episodes.take(index),
                    episode,
                    episodes.drop(index + 1),
                )
            },
        )
    }
}

/**
 * A clickable season label whose background marks selection and whose border marks focus or
 * selection.
 */
@Composable
private fun MediaServerContinueWatchingSeasonButton(
    season: MediaServerSeason,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Plain MutableState read through value. It is set by onFocusChanged and read by the border
    // and text colours.
    val focused = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .belvaLinRememberFocus("season:${season.id}")
            .onFocusChanged { state ->
                focused.value = state.isFocused
            }
            .clip(BelvaLinShapes.card)
            .background(
                if (selected) BelvaLinThemedColor(0xFF355B79) else BelvaLinThemedColor(0xAA1A2631),
            )
            .border(
                width = 1.dp,
                color = when {
                    // Focus takes priority over selection for the border colour.
                    focused.value -> BelvaLinThemedColor(0xFFD4EDFF)
                    selected -> BelvaLinThemedColor(0xFF80BCE9)
                    else -> BelvaLinThemedColor(0xFF415262)
                },
                shape = BelvaLinShapes.card,
            )
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Uses the season's name when it is not blank, otherwise "Season" followed by its index
        // number.
        Text(
            text = season.name?.takeIf { it.isNotBlank() } ?: "Season ${season.indexNumber}",
            color = if (focused.value || selected) {
                Color.White
            } else {
                BelvaLinThemedColor(0xFFB4C0CA)
            },
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Episodes already marked as played start again from the beginning.
internal fun MediaServerEpisode.toContinueWatchingPlaybackItem(seriesName: String?): MediaServerPlaybackItem =
    MediaServerPlaybackItem(
        id = id,
        name = name,
        resumePositionTicks = if (played) 0L else playbackPositionTicks,
        runTimeTicks = runTimeTicks,
        mediaType = "Episode",
        seriesName = seriesName,
        seasonNumber = seasonNumber,
        episodeNumber = indexNumber,
    )

/**
 * Passes the title through belvaLinStateKindForTitle to choose the message kind, so the title
 * wording also affects how the message is presented.
 */
@Composable
private fun MediaServerContinueWatchingMessage(
    title: String,
    message: String,
) {
    BelvaLinContentStateMessage(
        title = title,
        message = message,
        kind = belvaLinStateKindForTitle(title),
    )
}

/**
 * Wraps the picker in a focus region keyed by the series id, so each series has its own region
 * key.
 */
@Composable
private fun MediaServerContinueWatchingSeriesPicker(
    session: MediaServerSession,
    resumeItem: MediaServerResumeItem,
    onPlayEpisode: (List<MediaServerEpisode>, MediaServerEpisode, List<MediaServerEpisode>) -> Unit,
    onBack: () -> Unit,
) {
    BelvaLinFocusRegion(
        key = "continue-series:${resumeItem.seriesId}",
    ) {
        MediaServerContinueWatchingSeriesPickerFocusContent(
            session = session,
            item = resumeItem,
            onPlayEpisode = onPlayEpisode,
            onBack = onBack,
        )
    }
}

/**
 * Draws one episode card: a primary image, a progress bar only when partly watched, a season and
 * episode label, and a marker for the episode being resumed.
 */
@Composable
internal fun MediaServerContinueWatchingEpisodeCard(
    session: MediaServerSession,
    episode: MediaServerEpisode,
    isResumeEpisode: Boolean,
    onClick: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    // Always asks for the episode's Primary image at a 720 maximum width.
    val imageUrl = MediaServerClient.buildImageUrl(
        session = session,
        itemId = episode.id,
        imageType = "Primary",
        imageTag = episode.primaryImageTag,
        maxWidth = 720,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .belvaLinRememberFocus(
                key = "episode:${episode.id}",
            )
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(onClick = onClick),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(98.dp)
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0xFF22384A))
                .border(
                    width = 1.dp,
                    color = if (isFocused) {
                        BelvaLinThemedColor(0xFFD1EBFC)
                    } else {
                        BelvaLinThemedColor(0x4E6E8CA3)
                    },
                    shape = BelvaLinShapes.compact,
                ),
        ) {
            if (!imageUrl.isNullOrBlank()) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = episode.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The bar is drawn only when some progress exists, so unwatched episodes show no bar.
            if (episode.resumeFraction > 0f) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(BelvaLinThemedColor(0xCC303946)),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(episode.resumeFraction)
                            .fillMaxHeight()
                            .background(BelvaLinThemedColor(0xFF8ACBFA)),
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Numbers are padded to two digits, so season 1 episode 5 reads "S01E05". Three-digit
        // numbers such as 120 are left as they are.
        Text(
            "S${episode.seasonNumber.toString().padStart(2, '0')}E${episode.indexNumber.toString().padStart(2, '0')}  •  ${episode.name}",
            color = if (isFocused) Color.White else BelvaLinThemedColor(0xFFE1E8EE),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // True only for the episode whose id matches the resume card that opened the picker.
        if (isResumeEpisode) {
            Text(
                "Current Continue Watching episode",
                color = BelvaLinThemedColor(0xFF84BDF0),
                fontSize = 8.5.sp,
            )
        }
    }
}

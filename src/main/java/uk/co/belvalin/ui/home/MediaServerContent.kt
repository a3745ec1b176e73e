/*
 * Browses one media server on a TV screen, from its libraries or a hub view down to single titles,
 * series, seasons, episodes and playback. MediaServerContent holds the chosen library, collection,
 * playlist and series, plus a three-part play queue. A LaunchedEffect keyed on those choices loads
 * the matching list through MediaServerClient, and the body shows a loading message, an error, a
 * card grid or the series page. Starting playback sets playingItem, and the player is then drawn
 * over the page. The player's callbacks move items between the queue lists and raise reloadKey, so
 * both the grid and the series page reload. lastPlayedEpisodeId is shared between the queue and
 * the series page, so focus comes back to the episode played last.
 */
package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerCollection
import uk.co.belvalin.data.iptv.MediaServerEpisode
import uk.co.belvalin.data.iptv.MediaServerLibrary
import uk.co.belvalin.data.iptv.MediaServerLibraryType
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerMediaKind
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerPlaylist
import uk.co.belvalin.data.iptv.MediaServerSeason
import uk.co.belvalin.data.iptv.MediaServerSession

/**
 * One media server section: the libraries (no [initialView]) or one of the hub's other views, down
 * to a library's, collection's or playlist's items, a series' seasons and episodes, and the player.
 * Views reached from the hub get [backText] and [onBack]; [openItem] is a request from another
 * section to open one item here, handed back through [onItemOpened].
 */
@Composable
fun MediaServerContent(
    session: MediaServerSession,
    initialView: MediaServerHubView? = null,
    backText: String? = null,
    onBack: (() -> Unit)? = null,
    openItem: MediaServerMediaItem? = null,
    onItemOpened: () -> Unit = {},
) {
    val context = LocalContext.current
    // The store is built from the application context and kept across recompositions while the
    // context stays the same, so autoplay is read from one instance.
    val settingsStore = remember(context) { BelvaLinSettingsStore(context.applicationContext) }
    // Coroutines launched here, such as favourite changes, belong to this composition and are
    // cancelled when it leaves.
    val scope = rememberCoroutineScope()
    // Everything chosen below the view is keyed on the session and view, so another server or view
    // starts again from its first page.
    val selectedLibrary = remember(session, initialView) { mutableStateOf<MediaServerLibrary?>(null) }
    var selectedCollection by remember(session, initialView) { mutableStateOf<MediaServerCollection?>(null) }
    var selectedPlaylist by remember(session, initialView) { mutableStateOf<MediaServerPlaylist?>(null) }
    var selectedSeries by remember(session, initialView) { mutableStateOf<MediaServerMediaItem?>(null) }
    // This is keyed on the session only, so it survives a change of view. It is updated when the
    // player steps to a previous or next item, and the series page reads it to choose where focus
    // lands.
    val lastPlayedEpisodeId = remember(session) { mutableStateOf<String?>(null) }
    // The player's queue, as on the continue watching page: played items behind, the current
    // item, and the items still to come.
    var previousItems by remember { mutableStateOf<List<MediaServerPlaybackItem>>(emptyList()) }
    var playingItem by remember { mutableStateOf<MediaServerPlaybackItem?>(null) }
    var nextItems by remember { mutableStateOf<List<MediaServerPlaybackItem>>(emptyList()) }
    // Raised after playback and favourite changes, so the shown page loads again.
    var reloadKey by remember { mutableIntStateOf(0) }

    // These are keyed on the session only, so a change of view keeps the old lists. isLoading
    // hides them until the new load finishes.
    var libraries by remember(session) { mutableStateOf<List<MediaServerLibrary>>(emptyList()) }
    var collections by remember(session) { mutableStateOf<List<MediaServerCollection>>(emptyList()) }
    var playlists by remember(session) { mutableStateOf<List<MediaServerPlaylist>>(emptyList()) }
    var mediaItems by remember(session) { mutableStateOf<List<MediaServerMediaItem>>(emptyList()) }
    // This starts true, so the first frame shows the loading message rather than an empty-list
    // message before the load effect has run.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Reading the state into a local val lets the null checks below smart-cast library. The
    // delegated properties such as selectedCollection cannot be smart-cast, which is why they need
    // !! further down.
    val library = selectedLibrary.value
    // The media grid is shown once a library, collection or playlist is chosen, and straight away
    // for the views that list items.
    val showsMediaItems = library != null || selectedCollection != null || selectedPlaylist != null ||
        initialView == MediaServerHubView.FAVOURITES ||
        initialView == MediaServerHubView.RECENTLY_ADDED ||
        initialView == MediaServerHubView.NEXT_UP

    // A series opens the series page. Anything else plays on its own, with both queue lists
    // cleared, so the player has no previous or next item.
    fun openMediaItem(item: MediaServerMediaItem) {
        if (item.kind == MediaServerMediaKind.SERIES) {
            selectedSeries = item
        } else {
            previousItems = emptyList()
            nextItems = emptyList()
            playingItem = item.toPlaybackItem()
        }
    }

    // Favourites are set on the server and the page reloads, so the change shows as the server has
    // it; an unfavourited item leaves the favourites view.
    val toggleFavourite: (MediaServerMediaItem) -> Unit = { item ->
        scope.launch {
            // The new value is the opposite of the item's current flag, so a favourite item is
            // unset and any other item is set.
            MediaServerClient.setFavourite(session, item.id, !item.favourite)
                .onFailure { error = it.message ?: "Unable to change this favourite." }
            // reloadKey is raised whether or not the call succeeded, which reruns the load effect
            // for the page on screen.
            reloadKey++
        }
    }

    // The effect is keyed on the request itself, so the same item would not open again while it
    // stays set. onItemOpened lets the caller clear it after it has been handled.
    LaunchedEffect(openItem) {
        val requested = openItem ?: return@LaunchedEffect
        openMediaItem(requested)
        onItemOpened()
    }

    // Any change of key cancels a load that is still running and starts a new one. The branches
    // are tried in order: a chosen library, then a collection, then a playlist, then the view. In
    // the COLLECTIONS view with a collection chosen, for example, that collection's items are
    // loaded rather than the collection list.
    LaunchedEffect(session, initialView, library, selectedCollection, selectedPlaylist, reloadKey) {
        isLoading = true
        error = null
        // These copies let the when branches below smart-cast the delegated state.
        val collection = selectedCollection
        val playlist = selectedPlaylist
        when {
            // Each branch returns its Result, so the single onFailure after the when applies to
            // whichever call ran. All item views share mediaItems.
            library != null -> MediaServerClient.getLibraryItems(session, library).onSuccess { mediaItems = it }
            collection != null -> MediaServerClient.getCollectionItems(session, collection).onSuccess { mediaItems = it }
            playlist != null -> MediaServerClient.getPlaylistItems(session, playlist).onSuccess { mediaItems = it }
            initialView == MediaServerHubView.FAVOURITES -> MediaServerClient.getFavourites(session).onSuccess { mediaItems = it }
            initialView == MediaServerHubView.RECENTLY_ADDED -> MediaServerClient.getRecentlyAdded(session).onSuccess { mediaItems = it }
            initialView == MediaServerHubView.NEXT_UP -> MediaServerClient.getNextUp(session).onSuccess { mediaItems = it }
            initialView == MediaServerHubView.COLLECTIONS -> MediaServerClient.getCollections(session).onSuccess { collections = it }
            initialView == MediaServerHubView.PLAYLISTS -> MediaServerClient.getPlaylists(session).onSuccess { playlists = it }
            else -> MediaServerClient.getLibraries(session).onSuccess { libraries = it }
        }.onFailure { error = it.message ?: "Unable to load ${session.provider.displayName}." }
        // This runs after success and after failure, so the loading message always ends.
        isLoading = false
    }

    // Back steps out of a series, then out of the chosen library, collection or playlist. With
    // nothing chosen the hub's own back handling takes over. The player handles back itself.
    BackHandler(enabled = playingItem == null && (selectedSeries != null || library != null || selectedCollection != null || selectedPlaylist != null)) {
        when {
            selectedSeries != null -> selectedSeries = null
            library != null -> selectedLibrary.value = null
            selectedCollection != null -> selectedCollection = null
            else -> selectedPlaylist = null
        }
    }

    // A local val gives a smart-cast non-null series, whose name is captured by the episode lambda
    // below.
    val series = selectedSeries
    if (series != null) {
        MediaServerSeriesContent(
            session = session,
            series = series,
            lastPlayedEpisodeId = lastPlayedEpisodeId,
            reloadKey = reloadKey,
            onBack = { selectedSeries = null },
            onPlayEpisode = { before, episode, after ->
                previousItems = before.map { it.toContinueWatchingPlaybackItem(series.name) }
                playingItem = episode.toContinueWatchingPlaybackItem(series.name)
                nextItems = after.map { it.toContinueWatchingPlaybackItem(series.name) }
            },
        )
    } else {
        Column(Modifier.fillMaxSize()) {
            // A chosen library, collection or playlist names the page. Otherwise the view does,
            // and a null view means the libraries list.
            val (title, subtitle) = when {
                library != null -> library.name to "${session.provider.displayName} library"
                // The !! is needed because selectedCollection is a delegated property, which the
                // null check cannot smart-cast.
                selectedCollection != null -> selectedCollection!!.name to "Collection"
                selectedPlaylist != null -> selectedPlaylist!!.name to "Playlist"
                else -> when (initialView) {
                    null -> "Libraries" to "Browse your ${session.provider.displayName} libraries."
                    MediaServerHubView.COLLECTIONS -> "Collections" to "Grouped movies and shows."
                    MediaServerHubView.FAVOURITES -> "Favourites" to "Your server-side favourites. Hold OK on a title to remove it."
                    MediaServerHubView.RECENTLY_ADDED -> "Recently Added" to "New additions to your server."
                    MediaServerHubView.NEXT_UP -> "Next Up" to "Continue with the next episode."
                    MediaServerHubView.PLAYLISTS -> "Playlists" to "Browse your video playlists."
                }
            }
            // A chosen library, collection or playlist steps back to its list; otherwise the hub's
            // back, when it gave one, leaves the view.
            val pageBack: (() -> Unit)? = when {
                library != null -> { { selectedLibrary.value = null } }
                selectedCollection != null -> { { selectedCollection = null } }
                selectedPlaylist != null -> { { selectedPlaylist = null } }
                else -> onBack
            }
            // The fallback chain is a chosen-item label first, then the hub's backText, then
            // "Back".
            val pageBackText = when {
                library != null -> "Back to Libraries"
                selectedCollection != null -> "Back to Collections"
                selectedPlaylist != null -> "Back to Playlists"
                else -> backText ?: "Back"
            }
            if (pageBack != null) {
                BelvaLinSubpageHeader(
                    backText = pageBackText,
                    title = title,
                    subtitle = subtitle,
                    onBack = pageBack,
                )
            } else {
                BelvaLinPageIntro(title = title, subtitle = subtitle)
            }
            Spacer(Modifier.height(12.dp))
            // weight(1f) gives this box whatever height is left under the header and spacer, so
            // the grids scroll inside it.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Loading takes precedence over an error, and an error over content.
                // showsMediaItems is tested before the COLLECTIONS and PLAYLISTS views, so an
                // opened collection or playlist shows its items and not the list it came from.
                when {
                    isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        BelvaLinLoadingState("Loading ${session.provider.displayName}…")
                    }

                    error != null -> BelvaLinContentStateMessage(
                        title = "$title unavailable",
                        message = error.orEmpty(),
                        kind = BelvaLinContentStateKind.ERROR,
                    )

                    // Home-video libraries and Next Up use landscape cards. onToggleFavourite is
                    // null when the server does not support favourites, so the cards then get no
                    // long-press action.
                    showsMediaItems -> MediaServerMediaGrid(
                        session = session,
                        items = mediaItems,
                        landscapeLibrary = library?.type == MediaServerLibraryType.HOME_VIDEOS ||
                            initialView == MediaServerHubView.NEXT_UP,
                        largeFavouriteGrid = initialView == MediaServerHubView.FAVOURITES,
                        onOpenItem = ::openMediaItem,
                        onToggleFavourite = if (MediaServerClient.capabilities(session).favourites) toggleFavourite else null,
                    )

                    // Choosing a collection sets selectedCollection, which both reruns the load
                    // effect and switches this when to the media grid.
                    initialView == MediaServerHubView.COLLECTIONS -> MediaServerCollectionsGrid(
                        session = session,
                        collections = collections,
                        onOpenCollection = { selectedCollection = it },
                    )

                    // Choosing a playlist works the same way as choosing a collection, through
                    // selectedPlaylist.
                    initialView == MediaServerHubView.PLAYLISTS -> MediaServerPlaylistsGrid(
                        session = session,
                        playlists = playlists,
                        onOpenPlaylist = { selectedPlaylist = it },
                    )

                    else -> MediaServerLibrariesGrid(
                        session = session,
                        libraries = libraries,
                        selectedLibrary = selectedLibrary,
                    )
                }
            }
        }
    }

    // Drawn last so the player covers the page.
    playingItem?.let { item ->
        MediaServerPlayerScreen(
            session = session,
            item = item,
            previousEpisode = previousItems.lastOrNull(),
            nextEpisode = nextItems.firstOrNull(),
            autoplayNextEnabled = settingsStore.loadAutoplayNextEpisode(),
            onPlaybackChanged = { reloadKey++ },
            onPlayPrevious = {
                previousItems.lastOrNull()?.let { previous ->
                    nextItems = listOf(item) + nextItems
                    // For example, with previous [A, B], playing C and next [D], stepping back
                    // gives previous [A], playing B and next [C, D]. The current item goes to the
                    // front of the next list.
                    previousItems = previousItems.dropLast(1)
                    playingItem = previous
                    // Recording the id lets the series page focus this episode again when the
                    // player closes.
                    lastPlayedEpisodeId.value = previous.id
                }
            },
            onPlayNext = {
                nextItems.firstOrNull()?.let { next ->
                    previousItems = previousItems + item
                    // For example, with previous [A, B], playing C and next [D], stepping forward
                    // gives previous [A, B, C], playing D and next []. Nothing happens when the
                    // next list is empty.
                    nextItems = nextItems.drop(1)
                    playingItem = next
                    // This keeps the series page's focus target in step with what is playing.
                    lastPlayedEpisodeId.value = next.id
                }
            },
            onFinished = {
                playingItem = null
                reloadKey++
            },
            onBack = {
                previousItems = emptyList()
                playingItem = null
                nextItems = emptyList()
                reloadKey++
            },
        )
    }
}

/**
 * Movies start from their resume point unless already played; episodes carry their series so the
 * player titles them by series and episode code.
 */
private fun MediaServerMediaItem.toPlaybackItem(): MediaServerPlaybackItem =
    MediaServerPlaybackItem(
        id = id,
        name = name,
        resumePositionTicks = if (played) 0L else playbackPositionTicks,
        runTimeTicks = runTimeTicks,
        mediaType = when {
            // The kind is tested first, so a movie is always "Movie". Series never reach here,
            // because openMediaItem sends them to the series page.
            kind == MediaServerMediaKind.MOVIE -> "Movie"
            // Any other item with a non-blank series name counts as an episode. For example, a
            // VIDEO with seriesName "X" becomes "Episode", and one with a blank name becomes
            // "Video".
            !seriesName.isNullOrBlank() -> "Episode"
            else -> "Video"
        },
        seriesName = seriesName,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
    )

/**
 * This builds the card lambda for the shared grid, keyed by library id. The value returned by
 * ContentGridItem is called with the grid item scope and the index.
 */
@Composable
private fun MediaServerLibrariesGrid(
    session: MediaServerSession,
    libraries: List<MediaServerLibrary>,
    selectedLibrary: MutableState<MediaServerLibrary?>,
) = MediaServerCardGrid(session, libraries, "libraries", { it.id }) { index, firstFocus ->
    ContentGridItem(libraries, session, libraries, firstFocus, selectedLibrary)(this, index)
}

/**
 * This is the collections form of the shared grid, keyed by collection id.
 */
@Composable
private fun MediaServerCollectionsGrid(
    session: MediaServerSession,
    collections: List<MediaServerCollection>,
    onOpenCollection: (MediaServerCollection) -> Unit,
) = MediaServerCardGrid(session, collections, "collections", { it.id }) { index, firstFocus ->
    CollectionsGridItem(collections, session, collections, firstFocus, onOpenCollection)(this, index)
}

/**
 * This is the playlists form of the shared grid. "video playlists" makes the empty message read
 * "has no video playlists", while the title stays "No playlists".
 */
@Composable
private fun MediaServerPlaylistsGrid(
    session: MediaServerSession,
    playlists: List<MediaServerPlaylist>,
    onOpenPlaylist: (MediaServerPlaylist) -> Unit,
) = MediaServerCardGrid(session, playlists, "playlists", { it.id }, "video playlists") { index, firstFocus ->
    MediaServerPlaylistGridItem(playlists, session, playlists, firstFocus, onOpenPlaylist)(this, index)
}

/**
 * The hub's grid of libraries, collections or playlists ([what]): the first card takes focus, and an
 * empty list says the server has no [shownAs] for this user.
 */
@Composable
private fun <T> MediaServerCardGrid(
    session: MediaServerSession,
    entries: List<T>,
    what: String,
    key: (T) -> Any,
    shownAs: String = what,
    card: @Composable LazyGridItemScope.(index: Int, firstFocus: FocusRequester) -> Unit,
) {
    // For example, with what "collections" the message is "No collections" and "<provider name>
    // has no collections for this user.". The early return means no focus is requested for an
    // empty grid.
    if (entries.isEmpty()) {
        BelvaLinContentStateMessage("No $what", "${session.provider.displayName} has no $shownAs for this user.", BelvaLinContentStateKind.EMPTY)
        return
    }
    // One requester is shared by every card. The card lambdas receive it along with their index.
    val firstFocus = remember { FocusRequester() }
    // This is keyed on the list, so a reload that returns a different list requests focus again.
    LaunchedEffect(entries) { requestBelvaLinFocusAfterComposition(firstFocus) }
    // The region key differs for each kind of grid, for example "server-libraries" and
    // "server-playlists".
    BelvaLinFocusRegion(key = "server-$what") {
        // Adaptive fits as many columns as it can, each at least 210dp wide.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(210.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Stable keys from the caller keep each card's identity across reloads.
            items(count = entries.size, key = { key(entries[it]) }) { index -> card(index, firstFocus) }
        }
    }
}

@Composable
private fun MediaServerMediaGrid(
    session: MediaServerSession,
    items: List<MediaServerMediaItem>,
    landscapeLibrary: Boolean,
    largeFavouriteGrid: Boolean,
    onOpenItem: (MediaServerMediaItem) -> Unit,
    onToggleFavourite: ((MediaServerMediaItem) -> Unit)?,
) {
    // An empty list gets a message and no grid, so no focus is requested.
    if (items.isEmpty()) {
        BelvaLinContentStateMessage("Nothing here yet", "There are no titles to show.", BelvaLinContentStateKind.EMPTY)
        return
    }
    val firstMediaFocus = remember { FocusRequester() }
    // This is keyed on the first item's id rather than the list. A reload after a favourite change
    // that keeps the same first title does not pull focus back to the start. Unfavouriting the
    // first title in Favourites changes that id and does move focus.
    LaunchedEffect(items.firstOrNull()?.id) { requestBelvaLinFocusAfterComposition(firstMediaFocus) }
    BelvaLinFocusRegion(key = "server-media") {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(if (landscapeLibrary) 210.dp else if (largeFavouriteGrid) 150.dp else 128.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys come from item ids, so cards keep their state when a reload reorders or removes
            // titles.
            items(count = items.size, key = { items[it].id }) { index ->
                MediaServerLibraryGridItem(
                    items,
                    onToggleFavourite,
                    landscapeLibrary,
                    items,
                    firstMediaFocus,
                    session,
                    largeFavouriteGrid,
                    onOpenItem,
                )(this, index)
            }
        }
    }
}

/**
 * A series: its seasons in a row over the chosen season's episodes. Playing an episode hands the
 * episodes before and after it to the player as its previous and next.
 */
@Composable
private fun MediaServerSeriesContent(
    session: MediaServerSession,
    series: MediaServerMediaItem,
    lastPlayedEpisodeId: MutableState<String?>,
    reloadKey: Int,
    onBack: () -> Unit,
    onPlayEpisode: (List<MediaServerEpisode>, MediaServerEpisode, List<MediaServerEpisode>) -> Unit,
) {
    // All series state is keyed on the series id, so opening another series starts with empty
    // seasons, no chosen season and no error.
    var seasons by remember(series.id) { mutableStateOf<List<MediaServerSeason>>(emptyList()) }
    // This is kept as a MutableState and not delegated, so the season buttons can set it and the
    // episode effect can key on its value.
    val selectedSeasonId = remember(series.id) { mutableStateOf<String?>(null) }
    val episodes = remember(series.id) { mutableStateOf<List<MediaServerEpisode>>(emptyList()) }
    var error by remember(series.id) { mutableStateOf<String?>(null) }
    val backFocus = remember { FocusRequester() }
    // This starts at -1 for each series and is handed on to the season row content.
    val lastFocusedSeasonNumber = remember(series.id) { mutableIntStateOf(-1) }
    val seasonListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Requesters are mapped by season number and rebuilt when the seasons list changes. Two
    // seasons with the same number would share one entry, because associate keeps the last.
    val seasonFocusRequesters = remember(seasons) { seasons.associate { it.indexNumber to FocusRequester() } }
    // Requesters are mapped by episode id and rebuilt for each new episode list, which also reruns
    // the focus effect below.
    val episodeFocusRequesters = remember(episodes.value) { episodes.value.associate { it.id to FocusRequester() } }

    LaunchedEffect(session, series.id) {
        error = null
        MediaServerClient.getSeasons(session, series.id)
            .onSuccess { loaded ->
                seasons = loaded
                // A chosen season is kept when it is still in the reloaded list. Otherwise the
                // first season is chosen, or null when there are none, and then no episodes are
                // requested.
                if (loaded.none { it.id == selectedSeasonId.value }) selectedSeasonId.value = loaded.firstOrNull()?.id
            }
            .onFailure { error = it.message ?: "Unable to load seasons." }
    }
    // Reloaded after playback too, so resume bars show the reported position.
    LaunchedEffect(session, series.id, selectedSeasonId.value, reloadKey) {
        // With no season chosen there is nothing to load, and the current episode list stays as it
        // is.
        val seasonId = selectedSeasonId.value ?: return@LaunchedEffect
        MediaServerClient.getEpisodes(session, series.id, seasonId)
            .onSuccess { episodes.value = it }
            .onFailure { error = it.message ?: "Unable to load episodes." }
    }
    // Focus goes back to the episode played last, or to the first season.
    LaunchedEffect(episodeFocusRequesters, seasonFocusRequesters) {
        // associate keeps the order of the seasons, so the fallback is the first season in the
        // list. With no seasons and no matching episode the effect does nothing.
        val requester = lastPlayedEpisodeId.value?.let(episodeFocusRequesters::get)
            ?: seasonFocusRequesters.values.firstOrNull()
            ?: return@LaunchedEffect
        requestBelvaLinFocusAfterComposition(requester)
    }

    // The region key includes the series id, so each series has a focus region of its own.
    BelvaLinFocusRegion(key = "server-series:${series.id}") {
        Column(Modifier.fillMaxSize()) {
            BelvaLinBackButton("Back", modifier = Modifier.focusRequester(backFocus), onClick = onBack)
            Spacer(Modifier.height(10.dp))
            BelvaLinPageIntro(
                title = series.name,
                subtitle = listOfNotNull(series.productionYear?.toString(), series.genres.take(3).joinToString(", ").takeIf { it.isNotBlank() }, series.overview)
                    .joinToString("  •  "),
            )
            Spacer(Modifier.height(12.dp))
            // An error replaces both the season row and the episode list, and return@Column skips
            // the rest of the column.
            if (error != null) {
                BelvaLinContentStateMessage("Series unavailable", error.orEmpty(), BelvaLinContentStateKind.ERROR)
                return@Column
            }
            LazyRow(
                state = seasonListState,
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(count = seasons.size, key = { seasons[it].id }) { index ->
                    MediaServerSeriesSeasonContent(
                        seasons,
                        seasonFocusRequesters,
                        backFocus,
                        lastFocusedSeasonNumber,
                        scope,
                        seasonListState,
                        selectedSeasonId,
                    )(this, index)
                }
            }
            Spacer(Modifier.height(12.dp))
            // One snapshot feeds both the count and the keys, so they always come from the same
            // list.
            val shownEpisodes = episodes.value
            // weight(1f) gives the episode list the height left under the season row, so it
            // scrolls within the page.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(count = shownEpisodes.size, key = { shownEpisodes[it].id }) { index ->
                    MediaServerSeriesEpisodeContent(
                        shownEpisodes,
                        session,
                        episodeFocusRequesters,
                        lastPlayedEpisodeId,
                        episodes,
                        onPlayEpisode,
                    )(this, index)
                }
            }
        }
    }
}

@Composable
internal fun MediaServerLibraryCard(
    session: MediaServerSession,
    library: MediaServerLibrary,
    focusRequester: FocusRequester?,
    onOpenLibrary: () -> Unit,
) {
    // The key's "server-library:" prefix and the id keep this card's remembered focus apart from
    // the collection and playlist cards.
    MediaServerWideCard(
        key = "server-library:${library.id}",
        title = library.name,
        caption = when (library.type) {
            // Each library type has a fixed caption, and OTHER falls back to "Library".
            MediaServerLibraryType.MOVIES -> "Movies"
            MediaServerLibraryType.TV_SHOWS -> "TV shows"
            MediaServerLibraryType.HOME_VIDEOS -> "Home videos"
            MediaServerLibraryType.MUSIC_VIDEOS -> "Music videos"
            MediaServerLibraryType.MIXED -> "Movies and shows"
            MediaServerLibraryType.OTHER -> "Library"
        },
        imageUrl = MediaServerClient.buildImageUrl(session, library.id, "Primary", library.primaryImageTag, 600),
        focusRequester = focusRequester,
        onClick = onOpenLibrary,
    )
}

@Composable
internal fun MediaServerCollectionCard(
    session: MediaServerSession,
    collection: MediaServerCollection,
    focusRequester: FocusRequester?,
    onOpenCollection: () -> Unit,
) {
    // The caption counts titles: 1 gives "1 title", 5 gives "5 titles", and a null count gives
    // "Collection".
    MediaServerWideCard(
        key = "server-collection:${collection.id}",
        title = collection.name,
        caption = collection.childCount?.let { count -> if (count == 1) "1 title" else "$count titles" } ?: "Collection",
        imageUrl = MediaServerClient.buildImageUrl(
            session,
            collection.id,
            if (collection.backdropImageTag.isNullOrBlank()) "Primary" else "Backdrop",
            collection.backdropImageTag?.takeIf { it.isNotBlank() } ?: collection.primaryImageTag,
            600,
        ),
        focusRequester = focusRequester,
        onClick = onOpenCollection,
    )
}

@Composable
internal fun MediaServerPlaylistCard(
    session: MediaServerSession,
    playlist: MediaServerPlaylist,
    initialFocus: FocusRequester?,
    onClick: () -> Unit,
) {
    // This mirrors the collection card but counts items: 1 gives "1 item", 3 gives "3 items", and
    // null gives "Playlist". It always uses the primary image.
    MediaServerWideCard(
        key = "server-playlist:${playlist.id}",
        title = playlist.name,
        caption = playlist.childCount?.let { count -> if (count == 1) "1 item" else "$count items" } ?: "Playlist",
        imageUrl = MediaServerClient.buildImageUrl(session, playlist.id, "Primary", playlist.primaryImageTag, 600),
        focusRequester = initialFocus,
        onClick = onClick,
    )
}

/**
 * A 16:9 card with its artwork, title and caption, for libraries, collections and playlists.
 */
@Composable
private fun MediaServerWideCard(
    key: String,
    title: String,
    caption: String,
    imageUrl: String?,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    // This is set by onFocusChanged and drives the glass surface and the title colour.
    var focused by remember { mutableStateOf(false) }
    // The requester is attached only when one is given. The padding comes last, so the content
    // sits inside the focused surface and its click area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .belvaLinRememberFocus(key, focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .belvaLinGlassSurface(focused = focused, shape = BelvaLinShapes.card)
            .combinedClickable(role = Role.Button, onClick = onClick)
            .padding(6.dp),
    ) {
        // Clipping comes before the background, so the background also takes the rounded shape.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(BelvaLinShapes.compact)
                .background(cardBackground),
        ) {
            BelvaLinArtwork(imageUrl, title)
        }
        Spacer(Modifier.height(7.dp))
        // The title changes colour with focus and is cut to one line with an ellipsis.
        Text(
            text = title,
            color = if (focused) focusText else primaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Text(
            text = caption,
            color = secondaryText,
            fontSize = 9.sp,
            maxLines = 1,
            modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 3.dp),
        )
    }
}

/**
 * A title in a media grid. OK opens it; holding OK (or a long press) toggles its favourite when
 * [onToggleFavourite] is given. Videos and home-video libraries use landscape artwork.
 */
@Composable
internal fun MediaServerMediaCard(
    session: MediaServerSession,
    item: MediaServerMediaItem,
    landscape: Boolean,
    largeCaption: Boolean,
    initialFocusRequester: FocusRequester?,
    onClick: () -> Unit,
    onToggleFavourite: (() -> Unit)?,
) {
    // This tracks focus for the surface, the title colour and nothing else.
    var focused by remember { mutableStateOf(false) }
    // The handler is built from both actions, so a null onToggleFavourite is passed straight
    // through.
    val keyHandler = rememberTvSelectKeyHandler(onClick, onToggleFavourite)
    // A landscape card without a backdrop tag falls back to the primary image at 400 wide, shown
    // in the 16:9 box.
    val imageUrl = if (landscape && !item.backdropImageTag.isNullOrBlank()) {
        MediaServerClient.buildImageUrl(session, item.id, "Backdrop", item.backdropImageTag, 600)
    } else {
        MediaServerClient.buildImageUrl(session, item.id, "Primary", item.primaryImageTag, 400)
    }
    // For example, a movie from 2019 with a 120-minute run time gives "Movie  •  2019  •  120
    // min". A VIDEO with a series name shows that name in place of "Video".
    val caption = listOfNotNull(
        when (item.kind) {
            MediaServerMediaKind.MOVIE -> "Movie"
            MediaServerMediaKind.SERIES -> "Show"
            MediaServerMediaKind.VIDEO -> if (item.seriesName.isNullOrBlank()) "Video" else item.seriesName
            MediaServerMediaKind.OTHER -> "Media"
        },
        item.productionYear?.toString(),
        item.runtimeMinutes?.let { "$it min" },
    ).joinToString("  •  ")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (initialFocusRequester != null) Modifier.focusRequester(initialFocusRequester) else Modifier)
            .belvaLinRememberFocus("server-media:${item.id}", initialFocusRequester)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent(keyHandler)
            .belvaLinGlassSurface(focused = focused, shape = BelvaLinShapes.card)
            .combinedClickable(role = Role.Button, onLongClick = onToggleFavourite, onClick = onClick)
            .padding(5.dp),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (landscape) 16f / 9f else 2f / 3f)
                .clip(BelvaLinShapes.compact)
                .background(cardBackground),
        ) {
            BelvaLinArtwork(imageUrl, item.name)
            // The star badge appears only on favourite items, in the artwork's top-right corner.
            if (item.favourite) {
                Text(
                    text = "★",
                    color = accentText,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(Color(0xDE101313), BelvaLinShapes.compact)
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                )
            }
            // Resume progress along the bottom edge, only once something has been watched.
            if (item.resumeFraction > 0f && !item.played) {
                // A dim track fills the full width, and the bright bar inside it is scaled by the
                // fraction. For example, 0.25 fills a quarter of the width.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(BelvaLinThemedColor(0xCC303946)),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(item.resumeFraction)
                            .fillMaxHeight()
                            .background(accentBright),
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Favourites grids pass largeCaption, which raises the title from 11sp to 12sp and the
        // caption from 9sp to 10sp.
        Text(
            text = item.name,
            color = if (focused) focusText else primaryText,
            fontSize = if (largeCaption) 12.sp else 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Text(
            text = caption,
            color = secondaryText,
            fontSize = if (largeCaption) 10.sp else 9.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 3.dp),
        )
    }
}

/**
 * One season in the series' season row. Focus scrolls the row to it; up from a season goes to the
 * page's back button.
 */
@Composable
internal fun MediaServerSeasonButton(
    season: MediaServerSeason,
    selected: Boolean,
    focusRequester: FocusRequester?,
    backRequester: FocusRequester,
    onFocusSeason: () -> Unit,
    onSelectSeason: () -> Unit,
) {
    // A blank season name falls back to its number, so index 3 reads "Season 3". The focus key
    // uses the season id.
    BelvaLinActionButton(
        text = season.name.takeIf { it.isNotBlank() } ?: "Season ${season.indexNumber}",
        onClick = onSelectSeason,
        modifier = Modifier
            .focusProperties { up = backRequester }
            .onFocusChanged { if (it.isFocused) onFocusSeason() },
        selected = selected,
        focusRequester = focusRequester,
        focusKey = "season:${season.id}",
    )
}

/**
 * One episode of the chosen season: its still, code and title, overview, run time and how far it
 * has been watched. OK plays it.
 */
@Composable
internal fun MediaServerEpisodeRow(
    session: MediaServerSession?,
    episode: MediaServerEpisode,
    focusRequester: FocusRequester?,
    onPlayEpisode: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Without a session no image URL is built, and the artwork gets null.
    val imageUrl = session?.let { MediaServerClient.buildImageUrl(it, episode.id, "Primary", episode.primaryImageTag, 400) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .belvaLinRememberFocus("server-episode:${episode.id}", focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .belvaLinGlassSurface(focused = focused, shape = BelvaLinShapes.card)
            .combinedClickable(role = Role.Button, onClick = onPlayEpisode)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 1dp border matching the focus colour marks the focused row. It is transparent
        // otherwise, so the layout does not shift.
        Box(
            Modifier
                .width(150.dp)
                .aspectRatio(16f / 9f)
                .clip(BelvaLinShapes.compact)
                .background(cardBackground)
                .border(1.dp, if (focused) focusText else Color.Transparent, BelvaLinShapes.compact),
        ) {
            BelvaLinArtwork(imageUrl, episode.name)
            // The bar shows only for a partly watched episode. A played episode or a zero fraction
            // shows none.
            if (episode.resumeFraction > 0f && !episode.played) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(BelvaLinThemedColor(0xCC303946)),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(episode.resumeFraction)
                            .fillMaxHeight()
                            .background(accentBright),
                    )
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The title leads with the episode number, for example "3. Pilot".
            Text(
                text = "${episode.indexNumber}. ${episode.name}",
                color = if (focused) focusText else primaryText,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = listOfNotNull(
                    "S${episode.seasonNumber.toString().padStart(2, '0')}E${episode.indexNumber.toString().padStart(2, '0')}",
                    episode.runtimeMinutes?.let { "$it min" },
                    if (episode.played) "Watched" else null,
                ).joinToString("  •  "),
                color = secondaryText,
                fontSize = 9.sp,
                maxLines = 1,
            )
            // The overview is shown only when it is non-blank, and is cut to two lines.
            episode.overview?.takeIf { it.isNotBlank() }?.let { overview ->
                Spacer(Modifier.height(3.dp))
                Text(
                    text = overview,
                    color = secondaryTextBright,
                    fontSize = 9.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

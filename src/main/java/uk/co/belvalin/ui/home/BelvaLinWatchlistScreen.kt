/*
 * Shows a profile's saved watchlist as a filterable poster grid and opens entries from IPTV
 * catalogues or a media server. The controller's entries are trimmed first by enabled features and
 * then by the chosen filter. IPTV ids from those entries feed a background catalogue load, and its
 * result is accepted only when tagged with the current request key. isAvailable then decides what
 * openEntry does: call onMovie or onSeries directly, mark a server entry as opening so the
 * LaunchedEffect fetches it, or show the unavailable menu.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry
import uk.co.belvalin.data.iptv.BelvaLinWatchlistKind
import uk.co.belvalin.data.iptv.belvaLinWatchlistSource
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * ALL keeps every entry, MOVIES keeps IPTV and server movies, and SERIES keeps any kind whose
 * isSeries is true.
 */
private enum class WatchlistFilter { ALL, MOVIES, SERIES }

@Composable
fun BelvaLinWatchlistScreen(
    iptv: XtreamSession?,
    server: MediaServerSession?,
    onMovie: (XtreamMovie) -> Unit,
    onSeries: (XtreamSeries) -> Unit,
    onServer: (MediaServerMediaItem) -> Unit,
    onAccounts: (() -> Unit)? = null,
) {
    // Renders nothing when no watchlist controller is provided through the composition local.
    val controller = LocalBelvaLinWatchlist.current ?: return
    // The region key carries the profile id, so each profile gets its own focus region key.
    BelvaLinFocusRegion("watchlist-profile:${controller.profileId.orEmpty()}") {
        BelvaLinWatchlistContent(
            iptv, server, onMovie, onSeries, onServer, onAccounts
        )
    }
}

@Composable
private fun BelvaLinWatchlistContent(
    iptv: XtreamSession?,
    server: MediaServerSession?,
    onMovie: (XtreamMovie) -> Unit,
    onSeries: (XtreamSeries) -> Unit,
    onServer: (MediaServerMediaItem) -> Unit,
    onAccounts: (() -> Unit)?,
) {
    // Reads the controller again and likewise shows nothing when it is absent.
    val controller = LocalBelvaLinWatchlist.current ?: return
    val context = LocalContext.current
    // Survives configuration changes, but resets to ALL whenever the profile id changes.
    var filter by rememberSaveable(controller.profileId) { mutableStateOf(WatchlistFilter.ALL) }
    // Only counts Retry presses; bumping it changes loadKey, so the catalogue reloads even when
    // the requested ids are unchanged.
    var retryVersion by remember { mutableIntStateOf(0) }
    // When set, the context menu below is shown for this entry.
    var unavailableEntry by remember(controller.profileId) { mutableStateOf<BelvaLinWatchlistEntry?>(null) }
    // Set to a server entry while the LaunchedEffect fetches it; it also adds "Opening…" to the
    // count text.
    var openingEntry by remember(controller.profileId) { mutableStateOf<BelvaLinWatchlistEntry?>(null) }
    // When set, this replaces the computed reason in the unavailable menu.
    var openingError by remember(controller.profileId) { mutableStateOf<String?>(null) }

    // Restarts when the opening entry, server session or profile changes, which cancels any fetch
    // still in flight.
    LaunchedEffect(openingEntry?.key, server, controller.profileId) {
        val entry = openingEntry ?: return@LaunchedEffect
        val session = server ?: return@LaunchedEffect
        // Fetches only when the connected server's source key matches the key the entry was saved
        // under.
        if (belvaLinWatchlistSource(session) != entry.sourceKey) return@LaunchedEffect
        // Both outcomes clear openingEntry first. Failure also stores a message and opens the
        // unavailable menu, where that message overrides the usual detail.
        MediaServerClient.getItem(session, entry.mediaId).fold(
            onSuccess = {
                openingEntry = null
                onServer(it)
            },
            onFailure = {
                openingEntry = null
                openingError = "This title could not be loaded. Check the source connection and try again."
                unavailableEntry = entry
            },
        )
    }

    // Only entries whose kind is enabled in the current feature set are shown.
    val entries = remember(controller.entries, controller.features) {
        // Every kind other than the two IPTV kinds counts as a media-server entry, gated by the
        // mediaServer feature.
        controller.entries.filter {
            when (it.kind) {
                BelvaLinWatchlistKind.IPTV_MOVIE -> controller.features.movies
                BelvaLinWatchlistKind.IPTV_SERIES -> controller.features.series
                else -> controller.features.mediaServer
            }
        }
    }
    // Remembered on both inputs, so changing the filter only refilters the already feature-gated
    // list.
    val filteredEntries = remember(entries, filter) {
        entries.filter {
            when (filter) {
                WatchlistFilter.ALL -> true
                // Server movies count as movies here, but SERVER_VIDEO matches neither MOVIES nor,
                // unless its isSeries says so, SERIES.
                WatchlistFilter.MOVIES -> it.kind == BelvaLinWatchlistKind.IPTV_MOVIE ||
                    it.kind == BelvaLinWatchlistKind.SERVER_MOVIE
                // Series membership comes from the kind itself rather than a list of kinds.
                WatchlistFilter.SERIES -> it.kind.isSeries
            }
        }
    }
    // Only entries saved under the currently connected IPTV source are requested from the
    // catalogue.
    val iptvSource = controller.iptvSource
    // remember compares keys by equality. So if entries change but the IPTV movie ids stay {12,
    // 40}, the new set equals the old one, loadKey is kept and no reload starts.
    val movieIds = remember(entries, iptvSource) {
        entries.filter { it.sourceKey == iptvSource && it.kind == BelvaLinWatchlistKind.IPTV_MOVIE }
            .mapTo(HashSet()) { it.mediaId }
    }
    val seriesIds = remember(entries, iptvSource) {
        entries.filter { it.sourceKey == iptvSource && it.kind == BelvaLinWatchlistKind.IPTV_SERIES }
            .mapTo(HashSet()) { it.mediaId }
    }
    // A new key per load request, so a catalogue from an older request is ignored.
    val loadKey = remember(iptvSource, movieIds, seriesIds, retryVersion) { Any() }
    // Starts as null and relaunches whenever loadKey changes. The load runs on the Default
    // dispatcher and tags its result with loadKey.
    val canonicalState = produceState<WatchlistCatalogue?>(null, loadKey) {
        value = withContext(Dispatchers.Default) {
            loadWatchlistCatalogue(
                context = context,
                iptv = iptv,
                movieIds = movieIds,
                seriesIds = seriesIds,
                request = loadKey,
            )
        }
    }
    // produceState keeps its previous value while a new load runs. The identity check turns a
    // catalogue from an older key into null, so it is treated as still loading.
    val catalogue = canonicalState.value?.takeIf { it.request === loadKey }
    // Follows the current filter, so under SERIES the list is empty and the picker button is
    // disabled.
    val availablePickerMovies = filteredEntries
        .filter { entry ->
            catalogue.isAvailable(server, controller, entry) &&
                (entry.kind == BelvaLinWatchlistKind.IPTV_MOVIE || entry.kind == BelvaLinWatchlistKind.SERVER_MOVIE)
        }

    BelvaLinFocusRegion("watchlist") {
        Column(Modifier.fillMaxSize()) {
            Text(
                "Films and series saved from your sources.",
                color = secondaryTextBright, fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // One button per filter, in enum declaration order.
                WatchlistFilter.entries.forEach { option ->
                    BelvaLinActionButton(
                        text = when (option) {
                            WatchlistFilter.ALL -> "All"
                            WatchlistFilter.MOVIES -> "Movies"
                            WatchlistFilter.SERIES -> "Series"
                        },
                        onClick = { filter = option },
                        selected = filter == option,
                        minWidth = 30.dp,
                        modifier = Modifier.semantics { selected = filter == option },
                    )
                }
                // The weighted spacer pushes the count and action buttons to the row's end.
                Spacer(Modifier.weight(1f))
                // The count is of filtered entries, not of everything saved.
                Text(
                    "${filteredEntries.size} saved" + if (openingEntry != null) " · Opening…" else "",
                    color = secondaryText,
                    fontSize = 11.sp,
                )
                // Shown when the catalogue load failed or the controller reports an error. It
                // retries the controller and bumps retryVersion, so the catalogue reloads too.
                if (catalogue?.failed == true || controller.error != null) {
                    BelvaLinActionButton(text = "Retry", onClick = {
                        controller.retry()
                        retryVersion++
                    })
                }
                // A random available movie goes through openEntry, the same path as clicking its
                // poster.
                BelvaLinActionButton(
                    text = "Pick a movie",
                    enabled = availablePickerMovies.isNotEmpty(),
                    minWidth = 30.dp,
                    onClick = {
                        availablePickerMovies.randomOrNull()?.let { entry ->
                            openEntry(
                                catalogue, onMovie, onSeries,
                                { openingError = it },
                                server,
                                controller,
                                { unavailableEntry = it },
                                { openingEntry = it },
                                entry,
                            )
                        }
                    },
                )
            }
            Spacer(Modifier.height(12.dp))
            // The controller error wins over loading and empty states, even when entries exist.
            when {
                controller.error != null -> BelvaLinPageIntro(
                    "Watchlist unavailable", controller.error,
                )
                !controller.ready -> BelvaLinDeferredSectionLoading("Loading your watchlist…")
                // Separates having saved nothing from a filter hiding everything.
                filteredEntries.isEmpty() -> BelvaLinPageIntro(
                    if (entries.isEmpty()) "Save something for later" else "No titles in this view",
                    "Hold OK on a movie or series and choose Add to watchlist.",
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(140.dp),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .testTag("watchlist-grid"),
                    contentPadding = PaddingValues(5.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are keyed by entry key, so posters keep their identity when the filter
                    // changes the list.
                    items(filteredEntries.size, key = { filteredEntries[it].key }) { index ->
                        val entry = filteredEntries[index]
                        BelvaLinPoster(
                            title = entry.title,
                            aspectRatio = 0.675f,
                            imageUrl = entry.artworkUrl(catalogue, server, controller)?.ifBlank { null },
                            badge = when (entry.kind) {
                                BelvaLinWatchlistKind.IPTV_MOVIE -> "Movie"
                                BelvaLinWatchlistKind.SERVER_MOVIE -> "Server movie"
                                BelvaLinWatchlistKind.IPTV_SERIES -> "Series"
                                BelvaLinWatchlistKind.SERVER_SERIES -> "Server series"
                                BelvaLinWatchlistKind.SERVER_VIDEO -> "Server video"
                            },
                            imageWidth = 150.dp,
                            caption = when {
                                // Server movies and series always get the stats caption, before
                                // any availability check. Other kinds show no caption when
                                // available, and the reconnect hint while the catalogue is null
                                // (still loading) or failed.
                                entry.kind == BelvaLinWatchlistKind.SERVER_MOVIE || entry.kind == BelvaLinWatchlistKind.SERVER_SERIES ->
                                    "Track watched and episode position from Settings → Library stats."
                                catalogue.isAvailable(server, controller, entry) -> null
                                catalogue == null || catalogue.failed -> "Reconnect or retry ${entry.sourceName}."
                                else -> "This title is no longer in the visible source catalogue."
                            },
                            onClick = {
                                openEntry(
                                    catalogue, onMovie, onSeries, { openingError = it },
                                    server, controller, { unavailableEntry = it },
                                    { openingEntry = it }, entry,
                                )
                            },
                            onLongClick = {
                                if (catalogue.isAvailable(server, controller, entry)) {
                                    // An available IPTV entry opens directly from the catalogue,
                                    // while server kinds are marked as opening for the fetch
                                    // effect.
                                    when (entry.kind) {
                                        BelvaLinWatchlistKind.IPTV_MOVIE -> catalogue?.movies?.get(entry.mediaId)?.let(onMovie)
                                        BelvaLinWatchlistKind.IPTV_SERIES -> catalogue?.series?.get(entry.mediaId)?.let(onSeries)
                                        else -> openingEntry = entry
                                    }
                                } else {
                                    // An unavailable entry opens the menu that explains why.
                                    unavailableEntry = entry
                                }
                            },
                        )
                    }
                }
            }
        }

        // Dismissing the menu clears both the entry and any stored opening error.
        unavailableEntry?.let { entry ->
            val sourceConnected = controller.isConnected(entry)
            // A stored fetch error comes first. Otherwise the reason is checked in order:
            // disconnected source, catalogue still loading, load failed, then title missing.
            val detail = openingError ?: when {
                !sourceConnected ->
                    "Reconnect the account used to save this title from Accounts."
                catalogue == null ->
                    "This source is still loading. Please try again in a moment."
                catalogue.failed ->
                    "This source could not be loaded. Use Retry to check it again."
                else ->
                    "This title is no longer available in the visible catalogue."
            }
            BelvaLinContextMenu(
                title = entry.title,
                actions = buildList {
                    // The Accounts action appears only when the source is disconnected and the
                    // caller gave a callback.
                    if (!sourceConnected && onAccounts != null) {
                        add(
                            BelvaLinContextAction(
                                "accounts", "Open Accounts", onClick = onAccounts,
                            ),
                        )
                    }
                    // The controller may supply an extra action for the entry; null adds nothing.
                    controller.action(entry)?.let(::add)
                },
                onDismiss = { unavailableEntry = null; openingError = null },
                detail = detail,
            )
        }
    }
}

/**
 * IPTV kinds must match the current IPTV source key and all other kinds the server source key. For
 * example, an entry saved under source A while source B is connected counts as disconnected.
 */
internal fun BelvaLinWatchlistController.isConnected(entry: BelvaLinWatchlistEntry): Boolean =
    if (entry.kind.isIptv) entry.sourceKey == iptvSource else entry.sourceKey == serverSource

/**
 * IPTV entries also need their id in the loaded catalogue, so a null catalogue makes them
 * unavailable. Server kinds need only a non-null session.
 */
internal fun WatchlistCatalogue?.isAvailable(
    server: MediaServerSession?,
    controller: BelvaLinWatchlistController,
    entry: BelvaLinWatchlistEntry,
): Boolean = controller.isConnected(entry) && when (entry.kind) {
    BelvaLinWatchlistKind.IPTV_MOVIE -> this?.movies?.containsKey(entry.mediaId) == true
    BelvaLinWatchlistKind.IPTV_SERIES -> this?.series?.containsKey(entry.mediaId) == true
    else -> server != null
}

/**
 * Saved entries keep no artwork: IPTV titles take theirs from the loaded catalogue and server
 * titles from the connected server.
 */
private fun BelvaLinWatchlistEntry.artworkUrl(
    catalogue: WatchlistCatalogue?,
    server: MediaServerSession?,
    controller: BelvaLinWatchlistController,
): String? = when (kind) {
    // Missing catalogue data gives no artwork; movies use posterUrl and series use coverUrl.
    BelvaLinWatchlistKind.IPTV_MOVIE -> catalogue?.movies?.get(mediaId)?.posterUrl
    BelvaLinWatchlistKind.IPTV_SERIES -> catalogue?.series?.get(mediaId)?.coverUrl
    else -> server?.takeIf { controller.isConnected(this) }?.let { MediaServerClient.buildImageUrl(it, mediaId) }
}

/**
 * The shared open path for poster clicks and the random picker. It clears any old error, then
 * sends unavailable entries to the menu, IPTV entries to their callbacks and server entries to
 * setOpening, which starts the fetch effect.
 */
internal fun openEntry(
    catalogue: WatchlistCatalogue?,
    onMovie: (XtreamMovie) -> Unit,
    onSeries: (XtreamSeries) -> Unit,
    setOpeningError: (String?) -> Unit,
    server: MediaServerSession?,
    controller: BelvaLinWatchlistController,
    setUnavailable: (BelvaLinWatchlistEntry?) -> Unit,
    setOpening: (BelvaLinWatchlistEntry?) -> Unit,
    entry: BelvaLinWatchlistEntry,
) {
    setOpeningError(null)
    if (!catalogue.isAvailable(server, controller, entry)) {
        setUnavailable(entry)
        return
    }
    // After the availability check passed, the IPTV lookups find their ids in the catalogue.
    when (entry.kind) {
        BelvaLinWatchlistKind.IPTV_MOVIE -> catalogue?.movies?.get(entry.mediaId)?.let(onMovie)
        BelvaLinWatchlistKind.IPTV_SERIES -> catalogue?.series?.get(entry.mediaId)?.let(onSeries)
        else -> setOpening(entry)
    }
}

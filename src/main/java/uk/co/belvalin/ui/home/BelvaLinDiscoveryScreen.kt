/*
 * Builds the per-profile discovery page, a grid of suggestions drawn from the enabled IPTV and
 * media-server sources that the user can filter, refresh, open, like, hide or reset.
 * BelvaLinDiscoveryScreen switches between this catalogue and the Tonight view.
 * BelvaLinDiscoveryContent first loads the profile's stored choices, then loads the suggestions
 * once those choices and the watchlist are ready. It drops results that belong to an older profile
 * or source set. Opening an item and saving a like or hide choice go through the two helper
 * functions at the end, and the grid, its accessibility actions and the item content share them.
 */
package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import uk.co.belvalin.data.iptv.BelvaLinDiscoveryItem
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryPreferences
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryRepository
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryResult
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryStore
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession

@Composable
fun BelvaLinDiscoveryScreen(
    iptv: XtreamSession?,
    server: MediaServerSession?,
    onMovie: (XtreamMovie) -> Unit,
    onSeries: (XtreamSeries) -> Unit,
    onServer: (MediaServerMediaItem) -> Unit,
    onEpisode: (XtreamSeries, XtreamEpisode, Long) -> Unit = { series, _, _ -> onSeries(series) },
) {
    // Without a watchlist controller the screen renders nothing, because both the focus keys and
    // every choice depend on its profile.
    val watchlistController = LocalBelvaLinWatchlist.current ?: return
    // The region key includes the profile id, so each profile gets its own focus region and
    // switching profiles does not reuse another profile's focus position.
    BelvaLinFocusRegion("discovery:${watchlistController.profileId.orEmpty()}") {
        // Saved across configuration changes, so a rotation or process restore keeps the user in
        // the Tonight view.
        var showTonight by rememberSaveable { mutableStateOf(false) }
        if (showTonight) {
            // Back is intercepted only while Tonight is showing, and it returns to the catalogue
            // instead of leaving the screen.
            BackHandler { showTonight = false }
            BelvaLinFocusRegion("tonight") {
                BelvaLinTonightScreen(
                    iptv,
                    server,
                    onMovie,
                    onServer,
                    onEpisode,
                ) { showTonight = false }
            }
        } else {
            BelvaLinFocusRegion("for-you-catalogue") {
                BelvaLinDiscoveryContent(
                    iptv,
                    server,
                    onMovie,
                    onSeries,
                    onServer,
                ) { showTonight = true }
            }
        }
    }
}

@Composable
private fun BelvaLinDiscoveryContent(
    iptv: XtreamSession?,
    server: MediaServerSession?,
    onMovie: (XtreamMovie) -> Unit,
    onSeries: (XtreamSeries) -> Unit,
    onServer: (MediaServerMediaItem) -> Unit,
    onTonight: () -> Unit,
) {
    val watchlistController = LocalBelvaLinWatchlist.current ?: return
    val features = LocalBelvaLinFeatures.current
    val context = LocalContext.current
    // The store is recreated only if the context changes, so the observation below keeps one store
    // per context.
    val store = remember(context) { BelvaLinDiscoveryStore(context) }
    val scope = rememberCoroutineScope()
    // Incremented by Refresh. It restarts both producers, and it is compared with refreshedRequest
    // to decide whether the next load must bypass cached data.
    var refreshRequest by remember { mutableIntStateOf(0) }
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    var showResetMenu by remember { mutableStateOf(false) }
    var filter by rememberSaveable { mutableStateOf(DiscoveryFilter.ALL) }
    val choiceChangeState = remember { mutableStateOf(false) }
    val choiceChangeInFlight by choiceChangeState
    // Records the refreshRequest value that was last loaded successfully. For example, two Refresh
    // taps give refreshRequest 2 against refreshedRequest 0, so the next load is forced;
    // afterwards both are 2, and a later reload caused by a watchlist change is not forced.
    var refreshedRequest by remember { mutableIntStateOf(0) }
    val discoveryGridState = rememberLazyGridState()
    // Restarts whenever the profile or refreshRequest changes. The produced value is not reset on
    // restart, which is why it is paired with the profile id it was loaded for.
    val choiceLoad by produceState<Pair<String?, BelvaLinDiscoveryPreferences>?>(
        null,
        watchlistController.profileId,
        refreshRequest,
    ) {
        try {
            store.observe(watchlistController.profileId).collect { loadedChoices ->
                value = watchlistController.profileId to loadedChoices
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the producer stops cleanly when its keys change, instead
            // of being reported as a load failure.
            throw cancelled
        } catch (_: Exception) {
            // Any other failure leaves the previous choices in place and only shows a notice.
            message = "Your discovery choices could not be loaded. Try again."
        }
    }
    // Choices loaded for another profile are ignored.
    val choices = choiceLoad?.takeIf { it.first == watchlistController.profileId }?.second
    // New identity whenever the profile or the sources change, so stale results are dropped.
    val discoverySourceKey = remember(watchlistController.profileId, iptv, server, features) { Any() }
    // Any change to the source key, the choices, watchlist readiness, the watchlist entries or the
    // refresh counter gives a new key, which restarts the suggestion load below.
    val loadKey = remember(
        discoverySourceKey,
        choices,
        watchlistController.ready,
        watchlistController.entries,
        refreshRequest,
    ) { Any() }
    val loaded by produceState<Pair<Any, BelvaLinDiscoveryResult>?>(null, loadKey) {
        // Returning early keeps the last produced result, so the page waits for choices and a
        // ready watchlist instead of loading with incomplete input.
        val loadedChoices = choices ?: return@produceState
        if (!watchlistController.ready) return@produceState
        try {
            // Disabled features are passed as null sources or an empty favourites list, so the
            // repository never sees a source the user has turned off.
            val discovery = BelvaLinDiscoveryRepository.load(
                context,
                iptv.takeIf { features.iptvSourceEnabled },
                server.takeIf { features.mediaServer },
                features.movies,
                features.series,
                loadedChoices,
                if (features.favourites) watchlistController.entries else emptyList(),
                refreshRequest > refreshedRequest,
            )
            // This is updated only after a successful load, so a failed forced refresh stays
            // forced on the next attempt.
            refreshedRequest = refreshRequest
            // The result is tagged with the source key it was loaded under, so the identity check
            // below can discard it if the profile or sources change meanwhile.
            value = discoverySourceKey to discovery
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            message = "Discovery could not load. Check your sources and try again."
        }
    }
    // Identity comparison discards results from an earlier profile or source set. A result from
    // the same sources but older choices stays visible until its replacement arrives.
    val currentDiscovery = loaded?.takeIf { it.first === discoverySourceKey }?.second
    val discoveryItems = currentDiscovery?.items.orEmpty()
    val hidden = choices?.hidden.orEmpty()
    // Hidden entries are filtered here from the current choices, so a hide takes effect as soon as
    // the stored choices update, even before the reload finishes.
    val visibleItems = discoveryItems.filterNot { it.pick.candidate.entry.key in hidden }
    val filteredItems = visibleItems.filter { item ->
        val series = item.pick.candidate.entry.kind.isSeries
        when (filter) {
            DiscoveryFilter.ALL -> true
            DiscoveryFilter.MOVIES -> !series
            DiscoveryFilter.SERIES -> series
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "A few good choices from your own libraries.",
                modifier = Modifier.weight(1f),
                color = primaryText,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(12.dp))
            BelvaLinActionButton(
                text = "Tonight",
                onClick = onTonight,
                height = 30.dp,
            )
        }
        Spacer(Modifier.height(5.dp))
        Text(
            text = "Shaped by this profile’s watchlist and More like this choices. Hold OK to refine.",
            color = secondaryText,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            DiscoveryFilter.entries.forEach { candidate ->
                BelvaLinActionButton(
                    text = candidate.label,
                    onClick = { filter = candidate },
                    modifier = Modifier.semantics {
                        selected = candidate == filter
                    },
                    selected = candidate == filter,
                    height = 30.dp,
                )
            }
            Spacer(Modifier.weight(1f))
            // Clears any notice, retries the watchlist and bumps the counter, which restarts both
            // the choice observation and the suggestion load.
            BelvaLinActionButton(
                text = "Refresh",
                onClick = {
                    message = null
                    watchlistController.retry()
                    refreshRequest += 1
                },
                height = 30.dp,
            )
            BelvaLinActionButton(
                text = "Reset choices",
                onClick = { showResetMenu = true },
                enabled = choices != null &&
                    (choices.liked.isNotEmpty() || choices.hidden.isNotEmpty()) &&
                    !choiceChangeInFlight,
                height = 30.dp,
            )
        }
        Spacer(Modifier.height(10.dp))
        (message ?: currentDiscovery?.failedSources?.takeIf { it.isNotEmpty() }
            ?.let { sources ->
                "${sources.joinToString()} unavailable. Showing the sources we could load; use Refresh to retry."
            })?.let { notice ->
            Text(
                text = notice,
                color = secondaryTextBright,
                fontSize = 11.sp,
                maxLines = 2,
            )
            Spacer(Modifier.height(6.dp))
        }
        when {
            watchlistController.error != null -> BelvaLinPageIntro(
                "Discovery unavailable",
                watchlistController.error.orEmpty(),
            )
            currentDiscovery == null && message != null -> BelvaLinPageIntro(
                "Discovery unavailable",
                "Use Refresh to try again.",
            )
            currentDiscovery == null -> BelvaLinDeferredSectionLoading("Finding something for you…")
            filteredItems.isEmpty() -> BelvaLinPageIntro(
                "More to discover",
                "Save a few favourites to your watchlist, try another filter, or reset your hidden suggestions.",
            )
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(140.dp),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("discovery-grid"),
                state = discoveryGridState,
                contentPadding = PaddingValues(5.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Built once per grid content pass and then called per cell with the grid scope
                // and index, so every cell shares the same callbacks, store and state holders.
                val itemContent = BelvaLinDiscoveryItemContent(
                    filteredItems,
                    onMovie,
                    onSeries,
                    onServer,
                    watchlistController,
                    scope,
                    store,
                    choiceChangeState,
                    messageState,
                )
                // The entry key is the item key, so keys must be unique within filteredItems; it
                // also lets the grid keep focus and position on the same title when items move.
                itemsIndexed(filteredItems, key = { _, it -> it.pick.candidate.entry.key }) { index, item ->
                    val entry = item.pick.candidate.entry
                    val gridScope = this
                    Box(
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            // These actions repeat the open, More like this and Show less like
                            // this controls for accessibility services. Each returns true to
                            // report that the action was handled.
                            customActions = listOf(
                                CustomAccessibilityAction("Open title") {
                                    openDiscoveryItem(onMovie, onSeries, onServer, item)
                                    true
                                },
                                CustomAccessibilityAction("More like this") {
                                    chooseDiscoveryOption(scope, choiceChangeState, store, watchlistController, messageState, entry, true)
                                    true
                                },
                                CustomAccessibilityAction("Show less like this") {
                                    chooseDiscoveryOption(scope, choiceChangeState, store, watchlistController, messageState, entry, false)
                                    true
                                },
                            )
                        },
                    ) {
                        itemContent(gridScope, index)
                    }
                }
            }
        }
    }
    if (showResetMenu) {
        BelvaLinContextMenu(
            title = "Reset discovery choices?",
            actions = listOf(
                BelvaLinContextAction("keep", "Keep choices") { showResetMenu = false },
                BelvaLinContextAction("reset", "Reset choices") {
                    showResetMenu = false
                    // The reset runs in the composition's scope, so it is cancelled if this
                    // content leaves the composition.
                    scope.launch { resetChoices(store, watchlistController, messageState) }
                },
            ),
            onDismiss = { showResetMenu = false },
            detail = "Restores hidden suggestions and removes More like this choices. Your watchlist stays saved.",
        )
    }
}

/**
 * Calls every callback whose matching item field is set, in the order movie, series, server. An
 * item with none set does nothing.
 */
internal fun openDiscoveryItem(
    onMovie: (XtreamMovie) -> Unit,
    onSeries: (XtreamSeries) -> Unit,
    onServer: (MediaServerMediaItem) -> Unit,
    item: BelvaLinDiscoveryItem,
) {
    item.movie?.let(onMovie)
    item.series?.let(onSeries)
    item.server?.let(onServer)
}

/**
 * Saves a More like this choice when like is true and a Show less like this choice when it is
 * false, for the watchlist's current profile. The busy state is shared with the Reset button and
 * every grid item, so only one choice save runs at a time and any request made while a save is
 * running is dropped. A successful save clears any earlier message, and a failed save sets a retry
 * message. The finally block clears the busy flag after success, failure or cancellation, so a
 * lost save never leaves the controls disabled.
 */
internal fun chooseDiscoveryOption(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    store: BelvaLinDiscoveryStore,
    watchlist: BelvaLinWatchlistController,
    messageState: MutableState<String?>,
    entry: BelvaLinWatchlistEntry,
    like: Boolean,
) {
    if (busyState.value) return
    busyState.value = true
    scope.launch {
        try {
            store.choose(watchlist.profileId, entry, like)
            messageState.value = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            messageState.value = "Your choice could not be saved. Try again."
        } finally {
            busyState.value = false
        }
    }
}

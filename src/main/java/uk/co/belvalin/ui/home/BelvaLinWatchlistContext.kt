/*
 * Gives poster surfaces a watchlist controller for the active profile through a composition local.
 * The host observes the store for that profile and tags each result with its profile. It packages
 * the entries, the sources, the in-flight saving keys and the retry and save actions into a
 * controller on every recomposition. A save runs in the host's coroutine scope and marks its key
 * as saving until it finishes. It then posts a short feedback message that is overlaid on the
 * content for 2.5 seconds.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry
import uk.co.belvalin.data.iptv.BelvaLinWatchlistStore
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.belvaLinWatchlistSource

/**
 * Defaults to null, so code outside a host reads no controller.
 */
internal val LocalBelvaLinWatchlist = staticCompositionLocalOf<BelvaLinWatchlistController?> { null }

/**
 * Loads the selected profile's saved watchlist and exposes it to poster
 * surfaces through [LocalBelvaLinWatchlist].
 */
@Composable
internal fun BelvaLinWatchlistHost(
    iptv: XtreamSession?,
    server: MediaServerSession?,
    profileId: String?,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val localFeatures = LocalBelvaLinFeatures.current
    val store = remember(context) { BelvaLinWatchlistStore(context) }
    // Tie this scope's lifetime to the host composable lifetime.
    val scope = rememberCoroutineScope()
    // Despite its name, this is a retry counter and is never set on failure. Each increment
    // changes a produceState key, which cancels the old producer and observes the store again.
    var loadFailed by remember { mutableIntStateOf(0) }
    // Keyed on profileId, so in-flight keys and any pending message are dropped when the profile
    // changes.
    var savingKeys by remember(profileId) { mutableStateOf(emptySet<String>()) }
    var feedback by remember(profileId) { mutableStateOf<String?>(null) }

    val xtreamSource = remember(iptv?.serverUrl, iptv?.username) {
        iptv?.let(::belvaLinWatchlistSource)
    }
    val mediaServerSource = remember(
        server?.provider,
        server?.serverUrl,
        server?.userId,
    ) {
        server?.let(::belvaLinWatchlistSource)
    }
    // A key change cancels the running collection. Rethrowing cancellation keeps that from being
    // shown as a load error, while any other failure yields an empty list with a message.
    val savedState = produceState<WatchlistLoad?>(null, store, profileId, loadFailed) {
        try {
            store.observe(profileId).collect { saved ->
                value = WatchlistLoad(profileId, saved)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            value = WatchlistLoad(
                profileId,
                emptyList(),
                "Your watchlist could not be loaded. Try again.",
            )
        }
    }
    // The produced value survives key changes until the new producer emits. Example: after
    // switching from profile A to B, the state still holds A's load, so load is null, items are
    // empty and ready is false until B's data arrives.
    val load = savedState.value?.takeIf { it.profile == profileId }
    val items = load?.items.orEmpty()
    val loadReady = load != null && load.error == null
    val loadError = load?.error
    val sourceLabel = server?.provider?.displayName ?: "Media Server"
    val profileSaving = savingKeys
    val retryLoad = remember { { loadFailed += 1 } }
    // Rebuilt when load or savingKeys change so the guard sees current values. Calls are ignored
    // while loading, after a load error, or while the same key is already saving, which blocks
    // duplicate submits.
    val toggle = remember(profileId, load, savingKeys, scope, store) {
        { candidate: BelvaLinWatchlistEntry, shouldSave: Boolean ->
            if (load != null && load.error == null && candidate.key !in savingKeys) {
                savingKeys = savingKeys + candidate.key
                scope.launch {
                    try {
                        store.setSaved(profileId, candidate, shouldSave)
                        feedback = if (shouldSave) "Added to watchlist" else "Removed from watchlist"
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (failure: Exception) {
                        // An IllegalArgumentException shows its own message. If that message is
                        // null, no feedback appears.
                        feedback = if (failure is IllegalArgumentException) {
                            failure.message
                        } else {
                            "Could not save your watchlist. Try again."
                        }
                    } finally {
                        // Reads the state's value at completion, so keys added by other saves
                        // meanwhile are kept.
                        savingKeys = savingKeys - candidate.key
                    }
                }
            }
        }
    }
    val controller = BelvaLinWatchlistController(
        entries = items,
        ready = loadReady,
        error = loadError,
        iptvSource = xtreamSource,
        serverSource = mediaServerSource,
        serverName = sourceLabel,
        features = localFeatures,
        profileId = profileId,
        saving = profileSaving,
        retry = retryLoad,
        setSaved = toggle,
    )
    val latestFeedback = feedback
    // A new message restarts the 2.5 second timer. Setting the same text again while it is showing
    // does not change the key, so the timer is not reset.
    LaunchedEffect(latestFeedback) {
        if (feedback != null) {
            delay(2_500)
            feedback = null
        }
    }
    CompositionLocalProvider(LocalBelvaLinWatchlist provides controller) {
        Box(Modifier.fillMaxSize()) {
            // Content is drawn first so the feedback box sits on top of it.
            content()
            val message = feedback
            if (message != null) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(18.dp)
                        .belvaLinGlassSurface()
                        .padding(horizontal = 18.dp, vertical = 10.dp)
                        .testTag("watchlist-feedback"),
                ) {
                    Text(message, color = primaryText, fontSize = 12.sp)
                }
            }
        }
    }
}

private data class WatchlistLoad(
    val profile: String?,
    val items: List<BelvaLinWatchlistEntry>,
    val error: String? = null,
)

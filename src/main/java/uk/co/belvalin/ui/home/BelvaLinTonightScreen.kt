/*
 * Builds the Tonight screen, which suggests a film or first episode whose running time fits the
 * evening. Discovery preferences are loaded from BelvaLinDiscoveryStore for the current profile
 * and then passed with the enabled sources and watchlist to BelvaLinTonightRepository. Its result
 * is filtered locally by selectBelvaLinTonight using the chosen time, mood and type, and shown as
 * a grid of cards. The picks counter ties the two loads together: New picks clears errors,
 * increments it and restarts both. Results carry an identity object, so results from earlier
 * sources are discarded.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryPreferences
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryStore
import uk.co.belvalin.data.iptv.BelvaLinTonightMood
import uk.co.belvalin.data.iptv.BelvaLinTonightOption
import uk.co.belvalin.data.iptv.BelvaLinTonightPick
import uk.co.belvalin.data.iptv.BelvaLinTonightRepository
import uk.co.belvalin.data.iptv.BelvaLinTonightResult
import uk.co.belvalin.data.iptv.BelvaLinTonightType
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.selectBelvaLinTonight
import kotlin.coroutines.cancellation.CancellationException

/**
 * Renders nothing at all when no watchlist is provided through LocalBelvaLinWatchlist, because of
 * the early return below.
 */
@Composable
internal fun BelvaLinTonightScreen(
    iptv: XtreamSession?,
    server: MediaServerSession?,
    onMovie: (XtreamMovie) -> Unit,
    onServer: (MediaServerMediaItem) -> Unit,
    onEpisode: (XtreamSeries, XtreamEpisode, Long) -> Unit,
    onBack: () -> Unit,
) {
    val watchlist = LocalBelvaLinWatchlist.current ?: return
    val context = LocalContext.current
    val features = LocalBelvaLinFeatures.current
    val store = remember(context) { BelvaLinDiscoveryStore(context) }
    // Time, mood, type and the picks counters use rememberSaveable, so they survive recreation;
    // the open menu, chosen pick and error use plain remember and are reset.
    var minutes by rememberSaveable { mutableIntStateOf(120) }
    var mood by rememberSaveable { mutableStateOf(BelvaLinTonightMood.ANY) }
    var type by rememberSaveable { mutableStateOf(BelvaLinTonightType.EITHER) }
    var picks by rememberSaveable { mutableIntStateOf(0) }
    // Holds the picks value that last produced a result, so picks > dismissedPicks is true only
    // until the first result after New picks arrives.
    var dismissedPicks by rememberSaveable { mutableIntStateOf(0) }
    var menu by remember { mutableStateOf<TonightMenu?>(null) }
    var selectedOptions by remember { mutableStateOf<BelvaLinTonightPick?>(null) }
    var storeError by remember { mutableStateOf<String?>(null) }
    val grid = rememberLazyGridState()
    // Restarts collection when the profile changes or New picks increments picks, and tags each
    // value with the profile it was loaded for.
    val choiceLoad by produceState<Pair<String?, BelvaLinDiscoveryPreferences>?>(null, watchlist.profileId, picks) {
        try {
            store.observe(watchlist.profileId).collect { value = watchlist.profileId to it }
        } catch (e: CancellationException) {
            // Cancellation is rethrown because restarting on new keys cancels this producer, and
            // that must not be shown as a load error.
            throw e
        } catch (e: Exception) {
            // After a failure collection stops, and only New picks restarts it, since that changes
            // picks.
            storeError = "Your discovery choices could not be loaded. Use New picks to try again."
        }
    }
    // Choices loaded for another profile are ignored.
    val choices = choiceLoad?.takeIf { it.first == watchlist.profileId }?.second
    // A fresh identity whenever the sources change, so results from earlier sources are dropped.
    val sourceIdentity = remember(iptv, server, features, watchlist.profileId) { Any() }
    // produceState keeps its previous value when its keys change, so this key only restarts the
    // load; the identity check further down decides whether the kept value is still usable.
    val loadKey = remember(sourceIdentity, choices, watchlist.ready, watchlist.entries, picks) { Any() }
    val loaded by produceState<Pair<Any, BelvaLinTonightResult>?>(null, loadKey) {
        // Nothing is emitted until preferences are loaded and the watchlist is ready, so tonight
        // stays null and the loading text shows.
        val currentChoices = choices ?: return@produceState
        if (!watchlist.ready) return@produceState
        try {
            BelvaLinTonightRepository.observe(
                context,
                iptv.takeIf { features.iptvSourceEnabled },
                server.takeIf { features.mediaServer },
                features.movies,
                features.series,
                currentChoices,
                watchlist.entries.takeIf { features.favourites }.orEmpty(),
                picks,
                picks > dismissedPicks,
            ).collect { result ->
                value = sourceIdentity to result
                // Recording picks here makes any later emission, and any reload started by another
                // key, pass false for the new-picks flag.
                dismissedPicks = picks
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            storeError = "Tonight could not load your libraries. Use New picks to try again."
        }
    }
    // A result kept from earlier sources has a different identity and is treated as not loaded.
    // After New picks the identity is unchanged, so the previous result stays visible until the
    // new one arrives.
    val tonight = loaded?.takeIf { it.first === sourceIdentity }?.second
    // A HashSet of the watchlist keys, empty when favourites are disabled, so the selection can
    // leave out titles already on the watchlist.
    val hiddenKeys = remember(watchlist.entries, features.favourites) {
        watchlist.entries.takeIf { features.favourites }.orEmpty().map { it.key }.toHashSet()
    }
    // Changing time, mood or type only reruns this local selection and never reloads the
    // libraries.
    val recommendations = remember(
        tonight,
        minutes,
        mood,
        type,
        hiddenKeys,
        choices,
    ) {
        selectBelvaLinTonight(
            tonight?.options.orEmpty(),
            minutes,
            mood,
            type,
            hiddenKeys,
            choices?.hidden.orEmpty(),
        )
    }

    // A pick with one option opens straight away, and one with several opens the version chooser.
    fun choose(pick: BelvaLinTonightPick) {
        if (pick.options.size == 1) {
            open(onEpisode, onServer, onMovie, pick.options.first())
        } else {
            selectedOptions = pick
        }
    }

    Column(modifier = Modifier.fillMaxSize().testTag("tonight-screen")) {
        // New picks clears the store error, increments picks, which restarts both producers and
        // sets the new-picks flag, and asks the watchlist to retry.
        Header(onBack) { storeError = null; picks += 1; watchlist.retry() }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            BelvaLinActionButton("Time · $minutes min", onClick = { menu = TonightMenu.TIME }, height = 32.dp, testTag = "tonight-time")
            BelvaLinActionButton("Mood · ${mood.label}", onClick = { menu = TonightMenu.MOOD }, height = 32.dp, testTag = "tonight-mood")
            BelvaLinActionButton(type.label, onClick = { menu = TonightMenu.TYPE }, height = 32.dp, testTag = "tonight-type")
        }
        Spacer(Modifier.height(9.dp))
        // Status text is checked in priority order: store errors, then watchlist errors, loading,
        // checking, failed sources, and incomplete running times. For example, 8 checked out of 10
        // requested with no failed sources gives the "Some running times are unavailable" message.
        val text = when {
            storeError != null -> storeError!!
            watchlist.error != null -> watchlist.error!!
            tonight == null -> "Finding a few good choices…"
            tonight.checking -> "${recommendations.size} suggestions · Checking running times…"
            tonight.failedSources.isNotEmpty() ->
                "${recommendations.size} suggestions · ${tonight.failedSources.joinToString()} unavailable. Try New picks to retry."
            tonight.checked < tonight.requested -> "${recommendations.size} suggestions · Some running times are unavailable. Try New picks."
            else -> "${recommendations.size} suggestions · Full running times reported by your sources"
        }
        Text(text, modifier = Modifier.testTag("tonight-status"), color = secondaryTextBright, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(8.dp))
        when {
            // The loading placeholder appears only while no error is set; with an error and no
            // result, the empty intro is shown under the error text.
            tonight == null && storeError == null && watchlist.error == null -> BelvaLinDeferredSectionLoading("Checking your libraries…")
            recommendations.isEmpty() && tonight?.checking == true -> BelvaLinDeferredSectionLoading("Checking running times…")
            recommendations.isEmpty() -> BelvaLinPageIntro(
                "Nothing fits just yet",
                "Try more time, another mood or New picks. Titles without a known running time are left out.",
            )
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(156.dp),
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("tonight-grid"),
                state = grid,
                contentPadding = PaddingValues(5.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are keyed by pick key so that cards keep their identity when the list is
                // filtered or reordered.
                items(recommendations, key = { it.key }) { pick ->
                    BelvaLinTonightPickCard(pick, watchlist) { choose(pick) }
                }
            }
        }
    }

    // Each action sets one filter value, and onDismiss clears the menu.
    menu?.let { active ->
        BelvaLinContextMenu(
            title = when (active) {
                TonightMenu.TIME -> "How much time do you have?"
                TonightMenu.MOOD -> "What are you in the mood for?"
                TonightMenu.TYPE -> "What would you like to watch?"
            },
            actions = when (active) {
                // The time menu offers only these fixed values; the default of 120 is one of them.
                TonightMenu.TIME -> listOf(30, 60, 90, 120, 180).map { value ->
                    BelvaLinContextAction("time:$value", "$value minutes") { minutes = value }
                }
                TonightMenu.MOOD -> BelvaLinTonightMood.entries.map { value ->
                    BelvaLinContextAction("mood:$value", value.label) { mood = value }
                }
                TonightMenu.TYPE -> BelvaLinTonightType.entries.map { value ->
                    BelvaLinContextAction("type:$value", value.label) { type = value }
                }
            },
            onDismiss = { menu = null },
            description = "Tonight",
        )
    }
    // The chooser reads the pick again from the current recommendations, so it shows the latest
    // options for the same key.
    selectedOptions?.let { current ->
        val live = recommendations.firstOrNull { it.key == current.key }
        if (live == null) {
            // If the pick no longer qualifies, for example after a shorter time is chosen, the
            // chooser is cleared in an effect rather than by writing state during composition.
            LaunchedEffect(current.key) { selectedOptions = null }
        } else {
            BelvaLinContextMenu(
                title = live.options.first().title,
                actions = live.options.map { option ->
                    BelvaLinContextAction(option.key, "${option.item.pick.candidate.entry.sourceName} · ${option.minutes} min · ${option.item.pick.candidate.entry.title}") {
                        open(onEpisode, onServer, onMovie, option)
                    }
                },
                onDismiss = { selectedOptions = null },
                description = "Choose a version · Every version shown fits your time",
            )
        }
    }
}

/**
 * Draws the title row with the back and New picks buttons, followed by a fixed description and
 * spacing; it belongs in the caller's Column.
 */
@Composable
private fun Header(onBack: () -> Unit, newPicks: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        BelvaLinActionButton("‹ For you", onClick = onBack, height = 30.dp)
        Text("Tonight", modifier = Modifier.weight(1f), color = primaryText, fontSize = 23.sp, fontWeight = FontWeight.SemiBold)
        BelvaLinActionButton("New picks", onClick = newPicks, height = 30.dp)
    }
    Spacer(Modifier.height(6.dp))
    Text("A film or a first episode, with a full running time that fits your evening.", color = secondaryText, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    Spacer(Modifier.height(12.dp))
}

/**
 * Routes an option to one callback. Checks run in order: an episode with its series, then a server
 * episode, then a movie, then a server item. If none match, nothing happens.
 */
private fun open(
    onEpisode: (XtreamSeries, XtreamEpisode, Long) -> Unit,
    onServer: (MediaServerMediaItem) -> Unit,
    onMovie: (XtreamMovie) -> Unit,
    option: BelvaLinTonightOption,
) {
    when {
        // The option's duration in milliseconds is passed with the episode along with the series.
        option.episode != null && option.item.series != null -> onEpisode(option.item.series, option.episode, option.durationMs)
        option.serverEpisode != null -> onServer(option.serverEpisode)
        option.item.movie != null -> onMovie(option.item.movie)
        option.item.server != null -> onServer(option.item.server)
    }
}

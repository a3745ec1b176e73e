/*
 * Composes the home screen from one focused destination and one artwork selection loaded per
 * visit. When a session exists, a launched effect picks cached movie and series artwork seeded by
 * the visit id and records it in rotation. The spotlight is then derived from whichever card has
 * focus, and the backdrop, gradient and card overview are layered over the atmosphere. Changing
 * focus only recomputes the spotlight; the preview player is created per session and released when
 * that session changes or the screen leaves.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.BelvaLinHomeDestination
import uk.co.belvalin.data.iptv.BelvaLinHomeShortcut
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.cachedHomeArtwork

/**
 * The home scene: the atmosphere and backdrop of the destination whose card has focus, its
 * spotlight (the last channel watched, or a featured movie or series from the cached catalogue),
 * and the overview's cards and shortcuts over them. [memory] and [rotation] outlive a visit, so a
 * return shows the last backdrop at once and other featured artwork.
 */
@Composable
internal fun BelvaLinHomeOverview(
    destinations: List<BelvaLinHomeDestination>,
    shortcuts: List<BelvaLinHomeShortcut>,
    iptvSession: XtreamSession?,
    memory: BelvaLinHomeSceneMemory,
    rotation: BelvaLinHomeArtworkRotation,
    onSelect: (HomeSection) -> Unit,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit,
    onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit,
) {
    val context = LocalContext.current
    val settingsStore = remember { BelvaLinSettingsStore(context.applicationContext) }
    // Both settings are read once when the screen enters composition; a change made elsewhere
    // shows on the next visit.
    val livePreviewEnabled = remember { settingsStore.loadLivePreviewEnabled() }
    val livePreviewDelayMs = remember { settingsStore.loadLivePreviewDelayMs() }
    // Each visit picks its own featured artwork, avoiding what the last visit showed.
    val visitId = remember { System.nanoTime() }
    // Lives for this visit only, shared by every live spotlight built while it lasts.
    val programmeCache = remember { BelvaLinHomeProgrammeCache() }
    // Focus starts on the first destination, or null when there are none, which gives no
    // spotlight.
    var focused by remember { mutableStateOf(destinations.firstOrNull()) }
    // Stays null until the cached artwork is loaded, and the spotlight is null until then.
    var selection by remember { mutableStateOf<XtreamContentRepository.HomeArtworkSelection?>(null) }
    // No session means no preview player; a new session builds a new controller, and the
    // DisposableEffect keyed on it releases the old one.
    val previewController = remember(iptvSession) { iptvSession?.let { LiveTvPlayerController(context) } }
    DisposableEffect(previewController) {
        onDispose { previewController?.release() }
    }
    // Keyed on session and visitId, so it runs once per visit and again if the session changes;
    // without a session nothing is loaded.
    LaunchedEffect(iptvSession, visitId) {
        val session = iptvSession ?: return@LaunchedEffect
        // The previous picks from rotation are passed in so this visit can avoid them.
        val picked = XtreamContentRepository.cachedHomeArtwork(
            context = context.applicationContext,
            session = session,
            seed = visitId,
            previousMovieArtwork = rotation.previous(visitId, "movies"),
            previousSeriesArtwork = rotation.previous(visitId, "series"),
        )
        rotation.selected(visitId, "movies", picked.movie?.posterUrl)
        // For series the cover is recorded, or the backdrop when the cover is null or blank.
        rotation.selected(visitId, "series", picked.series?.let { it.coverUrl?.takeIf(String::isNotBlank) ?: it.backdropUrl })
        selection = picked
    }

    // Recomputed only when focus, selection, session or preview controller changes; any other
    // destination gives null.
    val spotlight = remember(focused, selection, iptvSession, previewController) {
        val session = iptvSession ?: return@remember null
        val picked = selection ?: return@remember null
        when (focused) {
            // Live TV shows a spotlight only when a recent channel is known; it has no poster, and
            // playing it passes the cached group, or just this channel when the group is empty.
            BelvaLinHomeDestination.LIVE_TV -> picked.recentChannel?.let { channel ->
                BelvaLinHomeSpotlight(
                    destination = BelvaLinHomeDestination.LIVE_TV,
                    title = channel.name,
                    imageUrl = null,
                    subtitle = "Last watched",
                    progress = 0f,
                    actionLabel = "Watch live",
                    logoUrl = channel.iconUrl,
                    television = BelvaLinHomeTelevision(
                        channelName = channel.name,
                        logoUrl = channel.iconUrl,
                        preview = previewController?.let {
                            // The preview exists only when a controller does, that is, when a
                            // session was present as the controller was created.
                            BelvaLinHomeLivePreview(session, channel, it, livePreviewDelayMs)
                        },
                        loadProgramme = LiveCurrentProgramme(programmeCache, channel, session),
                    ),
                    onOpen = { onPlayChannel(channel, picked.liveChannelGroup.ifEmpty { listOf(channel) }) },
                )
            }
            // Example subtitle: year "2019" and rating "7.5" give "2019  ·  Rated 7.5"; with
            // neither it is blank and the panel hides it.
            BelvaLinHomeDestination.MOVIES -> picked.movie?.let { movie ->
                BelvaLinHomeSpotlight(
                    destination = BelvaLinHomeDestination.MOVIES,
                    title = movie.name,
                    imageUrl = movie.posterUrl,
                    subtitle = listOfNotNull(movie.year, movie.rating?.let { "Rated $it" }).joinToString("  ·  "),
                    progress = 0f,
                    actionLabel = "Open",
                    loadBackdrop = MovieBackdropLoader(session, movie, memory.metadata),
                    onOpen = { onOpenMovie(movie) },
                )
            }
            // A non-blank series backdrop URL is used as it is; otherwise a loader fetches one
            // using the shared metadata memory.
            BelvaLinHomeDestination.SERIES -> picked.series?.let { series ->
                BelvaLinHomeSpotlight(
                    destination = BelvaLinHomeDestination.SERIES,
                    title = series.name,
                    imageUrl = series.coverUrl,
                    subtitle = listOfNotNull(series.genre, series.rating?.let { "Rated $it" }).joinToString("  ·  "),
                    progress = 0f,
                    actionLabel = "Open",
                    loadBackdrop = series.backdropUrl?.takeIf(String::isNotBlank)?.let(::HomeScreenBackdropValue)
                        ?: SeriesBackdropLoader(session, series, memory.metadata),
                    onOpen = { onOpenSeries(series) },
                )
            }
            else -> null
        }
    }

    // Children draw in order, so the atmosphere is at the back and the overview with its spotlight
    // panel is on top.
    Box(Modifier.fillMaxSize()) {
        BelvaLinHomeAtmosphere(focused, Modifier.fillMaxSize())
        BelvaLinHomeBackdrop(
            destination = focused,
            spotlight = spotlight,
            memory = memory,
            livePreviewAllowed = livePreviewEnabled,
        )
        // Keeps the cards and the spotlight's text readable over the artwork.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(appBackground.copy(alpha = 0f), appBackground.copy(alpha = 0.82f))),
            ),
        )
        // Focusing a card sets focused, which recomputes the spotlight passed in here.
        HomeOverview(
            destinations = destinations,
            shortcuts = shortcuts,
            onSelect = onSelect,
            onDestinationFocused = { focused = it },
            spotlight = { spotlight?.let { HomeSpotlightPanel(it) } },
        )
    }
}

/** The spotlight's words: where it is from, its title and details, progress, and its action. */
@Composable
private fun HomeSpotlightPanel(spotlight: BelvaLinHomeSpotlight) {
    // The test tag lets UI tests find the panel.
    Column(Modifier.width(440.dp).testTag("home-spotlight")) {
        Text(
            text = spotlight.destination.displayName.uppercase(),
            color = accentText,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = spotlight.title,
            color = primaryText,
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 30.sp,
        )
        // A blank subtitle is skipped along with its spacer, so the gap closes.
        if (spotlight.subtitle.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(text = spotlight.subtitle, color = secondaryTextBright, fontSize = 11.sp, maxLines = 1)
        }
        // The bar shows only for progress above 0; the filled part is clamped to the track, so 1.4
        // fills it and 0.3 fills 66 dp of 220.
        if (spotlight.progress > 0f) {
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier.width(220.dp).height(3.dp).clip(RoundedCornerShape(2.dp))
                    .background(primaryText.copy(alpha = 0.18f)),
            ) {
                Box(Modifier.fillMaxHeight().fillMaxWidth(spotlight.progress.coerceIn(0f, 1f)).background(accentBright))
            }
        }
        Spacer(Modifier.height(12.dp))
        // Its label and action come from the spotlight, for example Watch live opening the channel
        // in its group.
        BelvaLinActionButton(text = spotlight.actionLabel, primary = true, focusKey = "spotlight", onClick = spotlight.onOpen)
    }
}

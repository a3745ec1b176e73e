package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.UUID
import uk.co.belvalin.data.iptv.MediaServerPlayback
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerPlaybackSource
import uk.co.belvalin.data.iptv.MediaServerSession

// Resolves the playback source for an item and shows a waiting screen until the
// source is ready, then hands over to the resolved player.
@Composable
private fun MediaServerPlayerScreenFocusContent(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    previousEpisode: MediaServerPlaybackItem? = null,
    nextEpisode: MediaServerPlaybackItem? = null,
    autoplayNextEnabled: Boolean = false,
    onPlaybackChanged: () -> Unit,
    onPlayPrevious: () -> Unit = {},
    onPlayNext: () -> Unit = {},
    onFinished: () -> Unit,
    onBack: () -> Unit
) {
    // A fresh play session id for every item.
    val requestedPlaySessionId = remember(item.id) { UUID.randomUUID().toString() }
    // Keyed on the item, session and play session id, so a source resolved for an earlier item is
    // never shown for a new one.
    var playbackSource by remember(item.id, session, requestedPlaySessionId) {
        mutableStateOf<MediaServerPlaybackSource?>(null)
    }
    var playbackPreparationError by remember(item.id, session) { mutableStateOf<String?>(null) }

    // Changing the session, item or play session id cancels any resolve still running and starts a
    // new one. Clearing both states first brings back the waiting screen instead of the previous
    // item's source or error.
    LaunchedEffect(session, item.id, requestedPlaySessionId) {
        playbackSource = null
        playbackPreparationError = null
        MediaServerPlayback.resolvePlaybackSource(
            session,
            item.id,
            requestedPlaySessionId
        ).fold(
            onSuccess = { playbackSource = it },
            onFailure = {
                playbackPreparationError =
                    it.message ?: "BelvaLin could not prepare this item for playback."
            }
        )
    }

    // A local copy lets the delegated state smart-cast to non-null below.
    val resolvedSource = playbackSource
    if (resolvedSource == null) {
        // Back still leaves while the source is resolving or after it has failed.
        BackHandler(enabled = true) { onBack() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // An error replaces the waiting text and stays until the item or session changes.
            Text(
                text = playbackPreparationError ?: "Preparing playback…",
                color = if (playbackPreparationError == null) {
                    BelvaLinThemedColor(0xFFD0DAE2)
                } else {
                    BelvaLinThemedColor(0xFFE598A0)
                },
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // The player is only composed once a source exists.
        return
    }

    // The item carries the media source id and play method the resolve returned.
    ResolvedMediaServerPlayerScreen(
        session = session,
        item = item.copy(
            mediaSourceId = resolvedSource.mediaSourceId,
            playMethod = resolvedSource.playMethod
        ),
        source = resolvedSource,
        previousEpisode = previousEpisode,
        nextEpisode = nextEpisode,
        autoplayNextEnabled = autoplayNextEnabled,
        onPlaybackChanged = onPlaybackChanged,
        onPlayPrevious = onPlayPrevious,
        onPlayNext = onPlayNext,
        onFinished = onFinished,
        onBack = onBack
    )
}

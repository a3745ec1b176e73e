/*
 * Creates the movie player's event listener, which copies ExoPlayer events into Compose state
 * holders so the UI recomposes. It mirrors the playback state, the playing flag and a track
 * revision counter, and shows the overlay on errors and on pauses while ready. Reaching the end
 * launches a coroutine that marks the movie watched, clears its saved progress and then calls
 * onProgressChanged.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import uk.co.belvalin.data.iptv.BelvaLinPlaybackStore
import uk.co.belvalin.data.iptv.BelvaLinWatchedStore
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSession

private fun moviePlayerListener(
  coroutineScope: CoroutineScope,
  playerState: MutableIntState,
  errorMessage: MutableState<String?>,
  isPlaying: MutableState<Boolean>,
  overlayVisible: MutableState<Boolean>,
  watchedStore: BelvaLinWatchedStore,
  session: XtreamSession,
  movie: XtreamMovie,
  playbackStore: BelvaLinPlaybackStore,
  onProgressChanged: () -> Unit,
  tracksRevision: MutableIntState,
  player: ExoPlayer,
) = object : Player.Listener {
  override fun onPlaybackStateChanged(state: Int) {
    playerState.intValue = state
    // Reaching READY clears any earlier error message, so a stream that recovers stops showing the
    // old error.
    if (state == Player.STATE_READY) errorMessage.value = null
    if (state == Player.STATE_ENDED) {
      isPlaying.value = false
      overlayVisible.value = true
      // Finished movie: mark it watched and drop its saved position
      coroutineScope.launch {
        watchedStore.setMovieWatched(session, movie.id, true)
        playbackStore.clearMovieProgress(session, movie.id)
        onProgressChanged()
      }
    }
  }

  override fun onTracksChanged(tracks: Tracks) {
    // The Tracks value is not stored; only the counter changes, which tells observers of
    // tracksRevision to re-read the track info.
    tracksRevision.intValue = tracksRevision.intValue + 1
  }

  override fun onIsPlayingChanged(playing: Boolean) {
    isPlaying.value = playing
    // A stop while buffering or idle leaves the overlay alone; only a pause in READY shows it.
    if (!playing && player.playbackState == Player.STATE_READY) overlayVisible.value = true
  }

  override fun onPlayerError(error: PlaybackException) {
    val httpErr = findMovieHttpResponseError(error)
    // When findMovieHttpResponseError finds a response error, its status is shown, such as HTTP
    // 404; otherwise the ExoPlayer error code name is shown.
    errorMessage.value = httpErr?.let { "HTTP ${it.responseCode}" } ?: error.errorCodeName
    overlayVisible.value = true
  }
}

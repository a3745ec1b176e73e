/*
 * Routes Compose key events for the media server player to one of two modes, chosen by whether the
 * track menu is visible. With the menu open, D-pad keys switch between the audio and subtitle tabs
 * and move a clamped selection index, and confirm applies the highlighted track. With the menu
 * closed, media keys drive the ExoPlayer or switch episodes first, then the supplied select
 * handler gets a chance, then D-pad keys move focus among playback control targets or seek. All
 * screen state lives in Compose state holders owned by the caller and passed in, so every write
 * here is seen by the composables observing them.
 */
package uk.co.belvalin.ui.home

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerSession

// Key handling for the media server player: track menu navigation, media keys and playback control focus.
internal class MediaServerPlayerKeyHandler(
    private val audioTrackOptions: List<MediaServerPlayerTrackOption>,
    private val subtitleTrackOptions: List<MediaServerPlayerTrackOption>,
    private val activeTrackOptions: List<MediaServerPlayerTrackOption>,
    private val player: ExoPlayer,
    private val seekIntervalMs: Long,
    private val previousEpisode: MediaServerPlaybackItem?,
    private val nextEpisode: MediaServerPlaybackItem?,
    private val selectHandler: (KeyEvent) -> Boolean,
    private val playbackActionTargets: List<BelvaLinPlaybackControlTarget>,
    trackMenuVisibleState: MutableState<Boolean>,
    trackMenuTabState: MutableState<MediaServerPlayerTrackMenuTab>,
    trackMenuIndexState: MutableState<Int>,
    private val interactionKeyState: MutableLongState,
    private val overlayVisibleState: MutableState<Boolean>,
    private val session: MediaServerSession,
    private val item: MediaServerPlaybackItem,
    private val playSessionId: String,
    private val playingState: MutableState<Boolean>,
    private val onPlayPrevious: () -> Unit,
    private val nextTransitionRequestedState: MutableState<Boolean>,
    private val onPlaybackChanged: () -> Unit,
    private val stoppedReportedState: MutableState<Boolean>,
    private val autoplayNextEnabled: Boolean,
    private val onPlayNext: () -> Unit,
    private val nextEpisodeAutoPlayCancelledState: MutableState<Boolean>,
    playbackControlTargetState: MutableState<BelvaLinPlaybackControlTarget>,
    nextEpisodeCountdownSecondsState: MutableState<Int?>,
) : (KeyEvent) -> Boolean {

    // These delegates read and write the caller's state holders directly; assigning to them
    // changes the shared state rather than a local copy.
    private var trackMenuVisible by trackMenuVisibleState
    private var trackMenuTab by trackMenuTabState
    private var trackMenuIndex by trackMenuIndexState
    private var interactionKey by interactionKeyState
    private var overlayVisible by overlayVisibleState
    private var nextEpisodeAutoPlayCancelled by nextEpisodeAutoPlayCancelledState
    private var playbackControlTarget by playbackControlTargetState
    private var nextEpisodeCountdownSeconds by nextEpisodeCountdownSecondsState

    // Returns true when the event is consumed. While the menu is open, every key except Back is
    // consumed, including key-up events and keys with no action, so nothing reaches the playback
    // controls behind the menu.
    override fun invoke(event: KeyEvent): Boolean {
                return if (trackMenuVisible) when {
                    // Back is left unconsumed so the screen's back handling can close the menu.
                    event.key == Key.Back ->
                        false
                    // Switching tabs also resets the index to whatever
                    // selectedMediaServerPlayerTrackIndex returns for the newly shown tab's
                    // options, so the highlight never keeps a position from the other tab's list.
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft -> {
                        trackMenuTab = MediaServerPlayerTrackMenuTab.AUDIO
                        trackMenuIndex = selectedMediaServerPlayerTrackIndex(audioTrackOptions)
                        // The counter is bumped for every handled action, giving observers of
                        // interactionKeyState a changed value even when the other state stays the
                        // same.
                        interactionKey += 1
                        true
                    }
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight -> {
                        trackMenuTab = MediaServerPlayerTrackMenuTab.SUBTITLES
                        trackMenuIndex = selectedMediaServerPlayerTrackIndex(subtitleTrackOptions)
                        interactionKey += 1
                        true
                    }
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> {
                        // Up stops at the first row instead of wrapping.
                        if (trackMenuIndex > 0) trackMenuIndex -= 1
                        interactionKey += 1
                        true
                    }
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
                        // The guard matters because lastIndex of an empty list is -1, and coercing
                        // to it would push the index negative. With three options, Down from index
                        // 2 computes 3 and is clamped back to 2.
                        if (activeTrackOptions.isNotEmpty()) {
                            trackMenuIndex = (trackMenuIndex + 1).coerceAtMost(activeTrackOptions.lastIndex)
                        }
                        interactionKey += 1
                        true
                    }
                    // Confirm acts on key-up, unlike the navigation keys. getOrNull tolerates an
                    // index outside the list, for example when the active list is empty; the menu
                    // still closes and the overlay is shown.
                    event.type == KeyEventType.KeyUp && (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                        activeTrackOptions.getOrNull(trackMenuIndex)?.let { applyMediaServerPlayerTrackOption(player, it) }
                        trackMenuVisible = false
                        overlayVisible = true
                        interactionKey += 1
                        true
                    }
                    else -> true
                } else {
                    when {
                        // Media keys are matched by wrapping Android key codes in Compose Key.
                        // Each handled branch returns straight out of invoke, so the select
                        // handler and D-pad handling below never see that event.
                        event.type == KeyEventType.KeyDown && event.key == Key(AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) -> {
                            togglePlayback(player, session, item, playSessionId, playingState, overlayVisibleState, interactionKeyState)
                            return true
                        }
                        event.type == KeyEventType.KeyDown && event.key == Key(AndroidKeyEvent.KEYCODE_MEDIA_PLAY) -> {
                            player.play()
                            overlayVisible = true
                            interactionKey += 1
                            return true
                        }
                        event.type == KeyEventType.KeyDown && event.key == Key(AndroidKeyEvent.KEYCODE_MEDIA_PAUSE) -> {
                            player.pause()
                            overlayVisible = true
                            interactionKey += 1
                            return true
                        }
                        event.type == KeyEventType.KeyDown && event.key == Key(AndroidKeyEvent.KEYCODE_MEDIA_REWIND) -> {
                            // Rewind never seeks before the start: at 5000 ms with a 10000 ms
                            // interval it seeks to 0.
                            player.seekTo((player.currentPosition - seekIntervalMs).coerceAtLeast(0L))
                            overlayVisible = true
                            interactionKey += 1
                            return true
                        }
                        event.type == KeyEventType.KeyDown && event.key == Key(AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD) -> {
                            val next = player.currentPosition + seekIntervalMs
                            // A non-positive duration is treated as unknown and removes the upper
                            // clamp. With duration 60000, position 55000 and interval 10000, the
                            // seek lands on 60000; with duration 0 it lands on 65000.
                            val duration = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
                            player.seekTo(next.coerceAtMost(duration))
                            overlayVisible = true
                            interactionKey += 1
                            return true
                        }
                        event.type == KeyEventType.KeyDown && event.key == Key(AndroidKeyEvent.KEYCODE_MEDIA_PREVIOUS) -> {
                            // When there is no previous episode, the let block does not run and no
                            // return happens, so the key falls through to the select handler and
                            // D-pad handling.
                            previousEpisode?.let { previous ->
                                playPreviousNow(previous, session, item, playSessionId, player, onPlayPrevious, nextTransitionRequestedState, onPlaybackChanged, stoppedReportedState)
                                return true
                            }
                        }
                        event.type == KeyEventType.KeyDown && event.key == Key(AndroidKeyEvent.KEYCODE_MEDIA_NEXT) -> {
                            // As with the previous-episode key, a missing next episode lets the
                            // key fall through to the code below.
                            nextEpisode?.let { next ->
                                playNextNow(next, autoplayNextEnabled, session, item, playSessionId, player, onPlayNext, nextTransitionRequestedState, nextEpisodeAutoPlayCancelledState, onPlaybackChanged, stoppedReportedState, true)
                                return true
                            }
                        }
                        // The menu key only shows the overlay; it does not open the track menu.
                        event.type == KeyEventType.KeyDown && event.key == Key(AndroidKeyEvent.KEYCODE_MENU) -> {
                            overlayVisible = true
                            interactionKey += 1
                            return true
                        }
                    }

                    // The select handler is tried after the media keys but before the D-pad, and
                    // receives both key-down and key-up events.
                    if (selectHandler(event)) return true

                    // Key-up events that reach this point are left unconsumed.
                    if (event.type != KeyEventType.KeyDown) return false

                    val key = event.key
                    // Only the four D-pad directions are handled here; any other key returns
                    // false.
                    return when (key) {
                        Key.DirectionLeft -> {
                            when {
                                // Left moves focus only when the overlay is already visible and
                                // focus sits on an action target. Otherwise it seeks backward and
                                // puts focus on SEEK. A target missing from the list gives indexOf
                                // -1, which is coerced to 0.
                                overlayVisible && playbackControlTarget != BelvaLinPlaybackControlTarget.SEEK -> {
                                    val currentTargetIndex = playbackActionTargets.indexOf(playbackControlTarget).coerceAtLeast(0)
                                    // Adding size before the modulo keeps the result non-negative:
                                    // with three targets, index 0 wraps to (0 - 1 + 3) % 3 = 2.
                                    playbackControlTarget = playbackActionTargets[(currentTargetIndex - 1 + playbackActionTargets.size) % playbackActionTargets.size]
                                }
                                else -> {
                                    playbackControlTarget = BelvaLinPlaybackControlTarget.SEEK
                                    player.seekTo((player.currentPosition - seekIntervalMs).coerceAtLeast(0L))
                                }
                            }
                            overlayVisible = true
                            interactionKey += 1
                            true
                        }
                        Key.DirectionRight -> {
                            when {
                                overlayVisible && playbackControlTarget != BelvaLinPlaybackControlTarget.SEEK -> {
                                    val currentTargetIndex = playbackActionTargets.indexOf(playbackControlTarget).coerceAtLeast(0)
                                    // Moving right wraps the other way: with three targets, index
                                    // 2 goes to (2 + 1) % 3 = 0.
                                    playbackControlTarget = playbackActionTargets[(currentTargetIndex + 1) % playbackActionTargets.size]
                                }
                                else -> {
                                    playbackControlTarget = BelvaLinPlaybackControlTarget.SEEK
                                    val next = player.currentPosition + seekIntervalMs
                                    val duration = player.duration
                                    // Same clamp as fast forward: the forward seek is capped at
                                    // the duration only when the duration is positive.
                                    player.seekTo(if (duration > 0L) next.coerceAtMost(duration) else next)
                                }
                            }
                            overlayVisible = true
                            interactionKey += 1
                            true
                        }
                        Key.DirectionUp -> {
                            // Up always returns focus to SEEK without seeking.
                            playbackControlTarget = BelvaLinPlaybackControlTarget.SEEK
                            overlayVisible = true
                            interactionKey += 1
                            true
                        }
                        Key.DirectionDown -> {
                            // While a next-episode countdown is running and a next episode exists,
                            // Down cancels autoplay and clears the countdown. It neither shows the
                            // overlay nor moves focus.
                            if (nextEpisodeCountdownSeconds != null && nextEpisode != null) {
                                nextEpisodeAutoPlayCancelled = true
                                nextEpisodeCountdownSeconds = null
                                interactionKey += 1
                            } else {
                                // Without a countdown, the first Down on a hidden overlay shows it
                                // with focus on SEEK. A further Down moves focus from SEEK to
                                // PLAY_PAUSE and leaves any other target unchanged.
                                if (overlayVisible) {
                                    if (playbackControlTarget == BelvaLinPlaybackControlTarget.SEEK) {
                                        playbackControlTarget = BelvaLinPlaybackControlTarget.PLAY_PAUSE
                                    }
                                } else {
                                    playbackControlTarget = BelvaLinPlaybackControlTarget.SEEK
                                }
                                overlayVisible = true
                                interactionKey += 1
                            }
                            // Down is consumed on both paths.
                            true
                        }
                        else -> false
                    }
                }
    }
}

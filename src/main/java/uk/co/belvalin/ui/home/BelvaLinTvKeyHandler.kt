/*
 * Turns remote-control key presses into player actions and UI state changes for the TV playback
 * screen. While the track menu is open, keys only move the selection, switch tab, apply the chosen
 * track or close the menu. Otherwise, up selects the seek bar and down selects play-pause. Left
 * and right either seek or cycle through four control targets, and Enter acts on the selected
 * target. The class keeps no state of its own: every change goes into the state holders passed to
 * the constructor, either directly or through the helper functions it hands them to.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

/**
 * Implements the (KeyEvent) -> Boolean function type, so an instance can be passed wherever a key
 * callback is expected; returning true marks the event as consumed.
 */
internal class BelvaLinTvKeyHandler(
    private val options: List<MediaServerPlayerTrackOption>,
    private val player: ExoPlayer,
    private val seekInterval: Long,
    private val trackMenuState: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val shownState: MutableState<Boolean>,
    private val pulseState: MutableIntState,
    private val infoState: MutableState<Boolean>,
    private val trackIndexState: MutableIntState,
    private val tabState: MutableState<MediaServerPlayerTrackMenuTab>,
    private val request: BelvaLinTvPlayback,
    private val stoppedForBackgroundState: MutableState<Boolean>,
    private val positionState: MutableLongState,
    private val pendingSeekState: MutableState<Long?>,
    private val durationState: MutableLongState,
    private val archiveAnchorState: MutableLongState,
    private val targetState: MutableState<BelvaLinPlaybackControlTarget>,
    private val errorState: MutableState<String?>,
    private val videoState: MutableState<BelvaLinVideoDisplayMode>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act; key-up and other types return false untouched, so a single
        // press cannot trigger an action twice.
        if (event.type != KeyEventType.KeyDown) return false

        // While the menu is open, every key-down returns true, including keys with no branch here,
        // so nothing reaches the playback controls behind the menu.
        if (trackMenuState.value) {
            when (event.key) {
                Key.Back, Key.Escape -> close(
                    onBack,
                    trackMenuState,
                    shownState,
                    pulseState,
                    infoState
                )
                Key.DirectionUp -> trackIndexState.intValue =
                    (trackIndexState.intValue - 1).coerceAtLeast(0)

                // The upper bound is coerced to at least 0, so an empty options list gives
                // min(index + 1, 0) = 0 rather than -1.
                Key.DirectionDown -> trackIndexState.intValue =
                    (trackIndexState.intValue + 1).coerceAtMost((options.size - 1).coerceAtLeast(0))

                // With only two tabs, either arrow flips between them, and the row index restarts
                // at 0.
                Key.DirectionLeft, Key.DirectionRight -> {
                    tabState.value = if (tabState.value == MediaServerPlayerTrackMenuTab.AUDIO) {
                        MediaServerPlayerTrackMenuTab.SUBTITLES
                    } else {
                        MediaServerPlayerTrackMenuTab.AUDIO
                    }
                    trackIndexState.intValue = 0
                }

                Key.DirectionCenter, Key.Enter -> {
                    // getOrNull skips applying when the index is out of range, for example with an
                    // empty options list; the menu still closes in either case.
                    options.getOrNull(trackIndexState.intValue)
                        ?.let { applyMediaServerPlayerTrackOption(player, it) }
                    trackMenuState.value = false
                    interact(shownState, pulseState)
                }
            }
            return true
        }

        // SEEK is deliberately not in this cycle, so indexOf would give -1 for it; the left/right
        // branch therefore checks for SEEK before using the index.
        val targets = listOf(
            BelvaLinPlaybackControlTarget.PLAY_PAUSE,
            BelvaLinPlaybackControlTarget.VIDEO,
            BelvaLinPlaybackControlTarget.TRACKS,
            BelvaLinPlaybackControlTarget.INFO
        )
        when (event.key) {
            Key.Back, Key.Escape -> close(
                onBack,
                trackMenuState,
                shownState,
                pulseState,
                infoState
            )
            Key.MediaPlayPause -> toggle(
                player,
                shownState,
                pulseState,
                request,
                stoppedForBackgroundState,
                positionState,
                pendingSeekState
            )
            Key.MediaPlay -> resumePlayback(
                request,
                player,
                stoppedForBackgroundState,
                positionState,
                pendingSeekState,
                shownState,
                pulseState
            )
            Key.MediaPause -> {
                player.pause()
                interact(shownState, pulseState)
            }
            Key.MediaRewind -> seekTo(
                player,
                request,
                durationState,
                archiveAnchorState,
                pendingSeekState,
                positionState,
                shownState,
                pulseState,
                positionState.longValue - seekInterval
            )
            Key.MediaFastForward -> seekTo(
                player,
                request,
                durationState,
                archiveAnchorState,
                pendingSeekState,
                positionState,
                shownState,
                pulseState,
                positionState.longValue + seekInterval
            )
            Key.DirectionUp -> {
                targetState.value = BelvaLinPlaybackControlTarget.SEEK
                interact(shownState, pulseState)
            }
            Key.DirectionDown -> {
                targetState.value = BelvaLinPlaybackControlTarget.PLAY_PAUSE
                interact(shownState, pulseState)
            }
            Key.DirectionLeft, Key.DirectionRight -> {
                val direction = if (event.key == Key.DirectionLeft) -1 else 1
                // With the seek bar selected, the arrows step by seekInterval from the current
                // position; for example, an interval of 10000 at position 60000 asks seekTo for
                // 50000 or 70000.
                if (targetState.value == BelvaLinPlaybackControlTarget.SEEK) {
                    seekTo(
                        player,
                        request,
                        durationState,
                        archiveAnchorState,
                        pendingSeekState,
                        positionState,
                        shownState,
                        pulseState,
                        positionState.longValue + direction * seekInterval
                    )
                } else {
                    val currentIndex = targets.indexOf(targetState.value)
                    // Adding targets.size before the modulo keeps the index non-negative: going
                    // left from PLAY_PAUSE gives (0 - 1 + 4) % 4 = 3 (INFO), and going right from
                    // INFO gives (3 + 1 + 4) % 4 = 0.
                    targetState.value = targets[(currentIndex + direction + targets.size) % targets.size]
                    interact(shownState, pulseState)
                }
            }
            // The order of the checks matters. A pending error wins first and triggers a retry.
            // Next, a press while the controls are hidden only reveals them, so Enter never acts
            // on a target the viewer cannot see. PLAY_PAUSE and SEEK both fall through to toggle.
            Key.DirectionCenter, Key.Enter -> when {
                errorState.value != null -> retry(
                    errorState,
                    request,
                    player,
                    stoppedForBackgroundState,
                    positionState,
                    pendingSeekState,
                    shownState,
                    pulseState
                )
                !shownState.value -> interact(shownState, pulseState)
                targetState.value == BelvaLinPlaybackControlTarget.VIDEO -> {
                    videoState.value = videoState.value.next()
                    interact(shownState, pulseState)
                }
                targetState.value == BelvaLinPlaybackControlTarget.TRACKS -> openTracks(
                    options,
                    trackMenuState,
                    infoState,
                    trackIndexState,
                    shownState,
                    pulseState
                )
                targetState.value == BelvaLinPlaybackControlTarget.INFO -> {
                    infoState.value = !infoState.value
                    interact(shownState, pulseState)
                }
                else -> toggle(
                    player,
                    shownState,
                    pulseState,
                    request,
                    stoppedForBackgroundState,
                    positionState,
                    pendingSeekState
                )
            }
            else -> return false
        }
        // Every key matched by the when above counts as consumed; unmatched keys already returned
        // false.
        return true
    }
}

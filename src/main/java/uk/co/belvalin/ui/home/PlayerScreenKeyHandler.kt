/*
 * Turns remote-control key presses on the live TV player screen into writes to shared Compose
 * state and calls on the player controller. The handler is itself a (KeyEvent) -> Boolean
 * function, and returning true consumes the key. Each key-down goes through layers in a fixed
 * order: record and options shortcuts when a library controller exists, then the quick channel
 * list if it is visible, then the timeshift controls if they are active and supported, and last
 * the media and direction keys for normal playback. After each timeshift action the status is read
 * back from the controller, so the screen and later key handling see the new position.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * The state holders are read and written by reference and are shared with the screen. Plain values
 * such as stream, currentProgramme and currentChannelIndex are fixed when the handler is built, so
 * they stay as they were at construction.
 */
internal class PlayerScreenKeyHandler(
    private val tvLibrary: BelvaLinTvLibraryController?,
    private val stream: XtreamStream,
    private val currentProgramme: XtreamEpgProgramme?,
    private val channels: List<XtreamStream>,
    private val playerController: LiveTvPlayerController,
    private val currentChannelIndex: Int,
    private val showTvOptions: MutableState<Boolean>,
    private val quickChannelListVisible: MutableState<Boolean>,
    private val quickChannelIndex: MutableIntState,
    private val session: XtreamSession,
    private val onChannelChange: (XtreamStream) -> Unit,
    private val overlayVisible: MutableState<Boolean>,
    private val timeshiftControlsActive: MutableState<Boolean>,
    private val timeshiftStatus: MutableState<LiveTvTimeshiftStatus>,
    private val timeshiftControlIndex: MutableIntState,
    private val overlayPinned: MutableState<Boolean>,
    private val previousChannel: MutableState<XtreamStream?>,
    private val errorMessage: MutableState<String?>,
    private val recoveryAttempt: MutableIntState,
    private val lastRecoveryError: MutableState<String?>,
    private val playerState: MutableIntState,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up events return false unconsumed. A held key arrives as repeated KeyDown events
        // with a rising repeatCount, which the select check below relies on.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        // With a null library controller, Record falls through unhandled and Menu reaches the
        // later Menu branch instead of opening options.
        if (tvLibrary != null) {
            if (keyEvent.key == Key.MediaRecord) {
                tvLibrary.record(stream, currentProgramme)
                return true
            }
            // Menu, or a held select key, opens the TV options.
            if (keyEvent.key == Key.Menu ||
                (
                    (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter) &&
                        keyEvent.nativeKeyEvent.repeatCount > 0
                    )
            ) {
                showTvOptions.value = true
                return true
            }
        }
        // While the quick list is open, every key is consumed through the else branch, so media
        // keys do nothing until the list closes.
        if (quickChannelListVisible.value) {
            return when (keyEvent.key) {
                Key.DirectionUp -> {
                    // Moves up with wrap-around: with 5 channels and index 0, (0 - 1 + 5) % 5
                    // gives 4. The isNotEmpty guard avoids a modulo by zero.
                    if (channels.isNotEmpty()) quickChannelIndex.intValue = (quickChannelIndex.intValue - 1 + channels.size) % channels.size
                    true
                }

                Key.DirectionDown -> {
                    if (channels.isNotEmpty()) quickChannelIndex.intValue = (quickChannelIndex.intValue + 1) % channels.size
                    true
                }

                // Left or right closes the list and shows the overlay in its place.
                Key.DirectionLeft, Key.DirectionRight -> {
                    quickChannelListVisible.value = false
                    overlayVisible.value = true
                    true
                }

                Key.DirectionCenter,
                Key.Enter,
                Key.NumPadEnter,
                -> {
                    // getOrNull tolerates a stale index. If no channel is found, the key is still
                    // consumed and the list stays open.
                    val selectedChannel =
                        channels.getOrNull(quickChannelIndex.intValue)
                    if (selectedChannel != null) {
                        quickChannelListVisible.value = false

                        // Choosing the channel already playing only closes the list and shows the
                        // overlay, without calling play again.
                        if (selectedChannel.id == stream.id) {
                            overlayVisible.value = true
                        } else {
                            playerController.play(session, selectedChannel)
                            onChannelChange(selectedChannel)
                        }
                    }
                    true
                }

                else -> true
            }
        }
        if (timeshiftControlsActive.value &&
            timeshiftStatus.value.supported
        ) {
            // At the live edge the fourth control (index 3, go live) is not offered. Clamping
            // first stops an index of 3 left from earlier from pointing past the end: with 3
            // controls it becomes 2.
            val controlCount =
                if (timeshiftStatus.value.isAtLiveEdge) 3 else 4
            timeshiftControlIndex.intValue =
                timeshiftControlIndex.intValue
                    .coerceIn(0, controlCount - 1)
            when (keyEvent.key) {
                Key.DirectionLeft -> {
                    // Wraps left: with 4 controls and index 0, (0 - 1 + 4) % 4 gives 3.
                    timeshiftControlIndex.intValue =
                        (timeshiftControlIndex.intValue - 1 + controlCount) % controlCount
                    return true
                }

                Key.DirectionRight -> {
                    timeshiftControlIndex.intValue =
                        (timeshiftControlIndex.intValue + 1) % controlCount
                    return true
                }

                // Up and down are consumed so they cannot change channel while the timeshift
                // controls have focus.
                Key.DirectionUp, Key.DirectionDown -> return true
                Key.DirectionCenter,
                Key.Enter,
                Key.NumPadEnter,
                -> {
                    when (timeshiftControlIndex.intValue) {
                        0 -> playerController.rewindLive()
                        1 -> playerController.togglePlayPause()
                        2 -> playerController.fastForwardLive()
                        3 -> playerController.goLive()
                    }
                    // The status is re-read so the next controlCount reflects where playback now
                    // is.
                    timeshiftStatus.value = playerController.timeshiftStatus()
                    overlayVisible.value = true
                    overlayPinned.value = true
                    // After go live, index 3 would normally vanish once the status reports the
                    // live edge, so focus moves to play/pause at index 1.
                    if (timeshiftControlIndex.intValue == 3) {
                        timeshiftControlIndex.intValue = 1
                    }
                    return true
                }

                // Other keys fall through to the regular player handling below.
                else -> Unit
            }
        }
        // Each media key activates the controls with focus on the matching index: 0 rewind, 1
        // play/pause, 2 fast forward. MediaPlay only shows the overlay, without pinning it or
        // activating the controls.
        return if (keyEvent.key == Key.MediaPlayPause) {
            playerController.togglePlayPause()
            timeshiftStatus.value = playerController.timeshiftStatus()
            overlayVisible.value = true
            overlayPinned.value = true
            timeshiftControlsActive.value = true
            timeshiftControlIndex.intValue = 1
            true
        } else if (keyEvent.key == Key.MediaPlay) {
            playerController.resumeLive()
            timeshiftStatus.value = playerController.timeshiftStatus()
            overlayVisible.value = true
            true
        } else if (keyEvent.key == Key.MediaPause) {
            playerController.pauseLive()
            timeshiftStatus.value = playerController.timeshiftStatus()
            overlayVisible.value = true
            overlayPinned.value = true
            timeshiftControlsActive.value = true
            timeshiftControlIndex.intValue = 1
            true
        } else if (keyEvent.key == Key.MediaRewind) {
            playerController.rewindLive()
            timeshiftStatus.value = playerController.timeshiftStatus()
            overlayVisible.value = true
            overlayPinned.value = true
            timeshiftControlsActive.value = true
            timeshiftControlIndex.intValue = 0
            true
        } else if (keyEvent.key == Key.MediaFastForward) {
            playerController.fastForwardLive()
            timeshiftStatus.value = playerController.timeshiftStatus()
            overlayVisible.value = true
            overlayPinned.value = true
            timeshiftControlsActive.value = true
            timeshiftControlIndex.intValue = 2
            true
        } else if (keyEvent.key == Key.Menu) {
            if (timeshiftStatus.value.supported &&
                !timeshiftStatus.value.isAtLiveEdge
            ) {
                playerController.goLive()
                timeshiftStatus.value = playerController.timeshiftStatus()
            }
            overlayVisible.value = true
            true
        } else {
            // Keys not matched here return false so they pass on to other handlers.
            when (keyEvent.key) {
                Key.DirectionLeft -> {
                    // Left seeks back only when timeshift is supported and playback is paused or
                    // behind live. At the live edge, Left goes to the previous channel instead.
                    if (timeshiftStatus.value.supported &&
                        (
                            timeshiftStatus.value.isPaused ||
                                !timeshiftStatus.value.isAtLiveEdge
                            )
                    ) {
                        playerController.rewindLive()
                        timeshiftStatus.value = playerController.timeshiftStatus()
                        overlayVisible.value = true
                        overlayPinned.value = true
                    } else {
                        returnToPreviousChannel(
                            stream,
                            playerController,
                            session,
                            onChannelChange,
                            previousChannel,
                        )
                    }
                    true
                }

                Key.DirectionUp -> {
                    // Up passes a step of -1 and Down a step of +1 to changeChannel.
                    changeChannel(channels, playerController, session, onChannelChange, stream, -1)
                    true
                }

                Key.DirectionDown -> {
                    changeChannel(channels, playerController, session, onChannelChange, stream, 1)
                    true
                }

                // Right mirrors Left: it seeks forward under the same condition, and otherwise
                // opens the quick channel list.
                Key.DirectionRight -> {
                    if (timeshiftStatus.value.supported &&
                        (
                            timeshiftStatus.value.isPaused ||
                                !timeshiftStatus.value.isAtLiveEdge
                            )
                    ) {
                        playerController.fastForwardLive()
                        timeshiftStatus.value = playerController.timeshiftStatus()
                        overlayVisible.value = true
                        overlayPinned.value = true
                    } else {
                        // A negative index becomes 0, so the list opens on the first entry. The
                        // overlay and timeshift controls are turned off so the list alone takes
                        // keys.
                        quickChannelIndex.intValue = currentChannelIndex.coerceAtLeast(0)
                        quickChannelListVisible.value = true
                        timeshiftControlsActive.value = false
                        overlayVisible.value = false
                    }
                    true
                }

                Key.DirectionCenter,
                Key.Enter,
                Key.NumPadEnter,
                -> {
                    // A pending error takes priority, so select retries the channel and hands over
                    // the recovery state holders.
                    if (errorMessage.value != null) {
                        retryChannel(
                            playerController,
                            errorMessage,
                            recoveryAttempt,
                            lastRecoveryError,
                            playerState,
                        )
                    } else if (timeshiftStatus.value.supported) {
                        overlayVisible.value = true
                        overlayPinned.value = true
                        timeshiftControlsActive.value = true
                        timeshiftControlIndex.intValue = 1
                    } else {
                        // Without timeshift, select toggles the overlay, and it stays pinned only
                        // while shown.
                        overlayVisible.value = !overlayVisible.value
                        overlayPinned.value = overlayVisible.value
                    }
                    true
                }

                else -> false
            }
        }
    }
}

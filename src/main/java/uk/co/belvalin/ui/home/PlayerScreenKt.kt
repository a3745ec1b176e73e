package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

private fun PlayerScreenFocusContentLambda2(state: MutableState<Boolean>): Boolean = state.value

internal fun PlayerScreenFocusContentLambda3(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun PlayerScreenFocusContentLambda6(state: MutableIntState): Int = state.intValue

internal fun PlayerScreenFocusContentLambda9(state: MutableState<String>): String? = state.value

internal fun PlayerScreenFocusContentLambda12(state: MutableIntState): Int = state.intValue

internal fun PlayerScreenFocusContentLambda15(state: MutableIntState): Int = state.intValue

internal fun PlayerScreenFocusContentLambda18(state: MutableState<String>): String? = state.value

internal fun PlayerScreenFocusContentLambda21(state: MutableState<LiveTvTimeshiftStatus>): LiveTvTimeshiftStatus = state.value

internal fun PlayerScreenFocusContentLambda24(state: MutableState<Boolean>): Boolean = state.value

internal fun PlayerScreenFocusContentLambda25(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun PlayerScreenFocusContentLambda27(state: MutableState<Boolean>): Boolean = state.value

internal fun PlayerScreenFocusContentLambda28(state: MutableState<Boolean>, z: Boolean) { state.value = z }

internal fun PlayerScreenFocusContentLambda30(state: MutableState<Boolean>): Boolean = state.value

internal fun PlayerScreenFocusContentLambda31(state: MutableState<Boolean>, z: Boolean) { state.value = z }

internal fun PlayerScreenFocusContentLambda33(state: MutableIntState): Int = state.intValue

private fun PlayerScreenFocusContentLambda36(state: MutableState<List<XtreamEpgProgramme>>): List<XtreamEpgProgramme> = state.value

private fun PlayerScreenFocusContentLambda39(state: MutableState<Boolean>): Boolean = state.value

private fun PlayerScreenFocusContentLambda40(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun PlayerScreenFocusContentLambda42(state: MutableLongState): Long = state.longValue

internal fun PlayerScreenFocusContentLambda46(state: MutableState<Boolean>): Boolean = state.value

internal fun PlayerScreenFocusContentLambda47(state: MutableState<Boolean>, z: Boolean) { state.value = z }

internal fun PlayerScreenFocusContentLambda49(state: MutableIntState): Int = state.intValue

private fun PlayerScreenFocusContentLambda52(state: MutableState<XtreamStream?>): XtreamStream? = state.value

private fun PlayerScreenFocusContentLambda55(state: MutableState<String?>): String? = state.value

/**
 * The listener shares the watchdog state holders, so its updates reach the same state that the
 * retry path resets. onDispose removes exactly this instance, which keeps a listener from being
 * left on the player when the effect leaves or restarts.
 */
internal fun PlayerScreenFocusContentLambda71Lambda70(player: ExoPlayer, watchdogAttempts: MutableIntState, watchdogError: MutableState<String?>, liveStream: XtreamStream, watchdogMisses: MutableIntState, watchdogStatus: MutableState<String?>, variantAttempts: MutableIntState, effectScope: DisposableEffectScope): DisposableEffectResult {
    val listener = PlayerListener(watchdogAttempts, watchdogError, liveStream, player, watchdogMisses, watchdogStatus, variantAttempts)
    player.addListener(listener)
    return effectScope.onDispose { player.removeListener(listener) }
}

internal fun PlayerScreenFocusContentChangeChannel(
    liveTvChannels: List<XtreamStream>,
    liveTvController: LiveTvPlayerController,
    liveTvSession: XtreamSession,
    onSelectChannel: (XtreamStream) -> Unit,
    stream: XtreamStream,
    direction: Int,
) {
    if (liveTvChannels.isEmpty()) {
        return
    }

    // Channels are matched by id rather than by equality, so a refreshed stream object for the
    // same channel is still found. If the current stream is not in the list, nothing happens
    // instead of jumping to the first channel.
    val currentIndex = liveTvChannels.indexOfFirst { it.id == stream.id }
    if (currentIndex < 0) {
        return
    }
    // Adding the list size before the modulo keeps the index non-negative when stepping back from
    // the first channel. With 5 channels, index 0 and direction -1 give (0 - 1 + 5) % 5 = 4, the
    // last channel. This only wraps correctly while |direction| is at most the list size.
    val entry = liveTvChannels[(currentIndex + direction + liveTvChannels.size) % liveTvChannels.size]
    liveTvController.play(liveTvSession, entry)
    onSelectChannel(entry)
}

internal fun PlayerScreenFocusContentReturnToPreviousChannel(
    stream: XtreamStream,
    liveTvController: LiveTvPlayerController,
    liveTvSession: XtreamSession,
    onSelectChannel: (XtreamStream) -> Unit,
    previousLiveChannel: MutableState<XtreamStream?>,
) {
    // Returns quietly when no previous channel has been recorded.
    val previous = PlayerScreenFocusContentLambda52(previousLiveChannel) ?: return
    // Going back to the channel already playing would only restart it, so this is treated as a
    // no-op.
    if (previous.id == stream.id) {
        return
    }
    liveTvController.play(liveTvSession, previous)
    onSelectChannel(previous)
}

internal fun PlayerScreenFocusContentRetryChannel(
    liveTvController: LiveTvPlayerController,
    watchdogStatus: MutableState<String?>,
    watchdogMisses: MutableIntState,
    watchdogError: MutableState<String?>,
    watchdogAttempts: MutableIntState,
) {
    // Every watchdog counter and message is cleared before the retry, so the new attempt starts
    // from a clean slate rather than inheriting earlier misses.
    watchdogStatus.value = null
    watchdogMisses.intValue = 0
    watchdogError.value = null
    // Attempts are set to 2, not reset to 0. The meaning of this value depends on how
    // PlayerListener reads the counter.
    watchdogAttempts.intValue = 2
    liveTvController.retryCurrent()
}

internal fun PlayerScreenFocusContentLambda74Lambda73(
    onBackPress: () -> Unit,
    showQualitySheet: MutableState<Boolean>,
    showPlayerControls: MutableState<Boolean>,
    showPlayerActions: MutableState<Boolean>,
    showGuideSheet: MutableState<Boolean>,
) {
    // Back closes one layer at a time, in this priority: quality sheet first, then guide sheet,
    // and only then the screen's own back action.
    when {
        PlayerScreenFocusContentLambda30(showQualitySheet) -> {
            PlayerScreenFocusContentLambda31(showQualitySheet, false)
            // Closing the quality sheet also hides the controls and actions, so the video is left
            // unobstructed.
            PlayerScreenFocusContentLambda28(showPlayerControls, false)
            PlayerScreenFocusContentLambda25(showPlayerActions, false)
        }
        PlayerScreenFocusContentLambda46(showGuideSheet) -> {
            PlayerScreenFocusContentLambda47(showGuideSheet, false)
            // Closing the guide reopens the actions row, giving focus somewhere to land.
            PlayerScreenFocusContentLambda25(showPlayerActions, true)
        }
        else -> onBackPress()
    }
}

internal fun PlayerScreenFocusContentLambda111Lambda83Lambda82(
    mainSurfaceWasRecreated: Array<PlayerView?>,
    liveTvController: LiveTvPlayerController,
    context: Context,
): PlayerView {
    val view = PlayerView(context)
    // The screen draws its own controls, so the built-in controller must stay off or both would
    // appear together.
    view.useController = false // NEVER built-in controller
    view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    view.keepContentOnPlayerReset = false
    view.keepScreenOn = true
    // The view is kept out of focus so D-pad focus stays with the Compose overlay and not the
    // video surface.
    view.isFocusable = false
    view.isFocusableInTouchMode = false
    // The created view is stored in slot 0 so callers can tell that the surface was rebuilt. The
    // controller is attached before the view is returned.
    mainSurfaceWasRecreated[0] = view
    liveTvController.attach(view)
    return view
}

internal fun PlayerScreenFocusContentLambda111Lambda85Lambda84(
    liveTvController: LiveTvPlayerController,
    playerView: PlayerView,
) { liveTvController.attach(playerView) }

internal fun PlayerScreenFocusContentLambda111Lambda87Lambda86(
    showPlayerControls: MutableState<Boolean>,
    showPlayerActions: MutableState<Boolean>,
) {
    // The controls flag is read twice: the first read flips it, and the second read sees the new
    // value, so the actions end up matching the toggled controls.
    PlayerScreenFocusContentLambda25(showPlayerControls, PlayerScreenFocusContentLambda24(showPlayerControls).not())
    PlayerScreenFocusContentLambda28(showPlayerActions, PlayerScreenFocusContentLambda24(showPlayerControls))
}

internal fun PlayerScreenFocusContentLambda111Lambda93Lambda90Lambda89(
    liveTvController: LiveTvPlayerController,
    watchdogStatus: MutableState<String?>,
    watchdogMisses: MutableIntState,
    watchdogError: MutableState<String?>,
    watchdogAttempts: MutableIntState,
) {
    PlayerScreenFocusContentRetryChannel(
        liveTvController,
        watchdogStatus,
        watchdogMisses,
        watchdogError,
        watchdogAttempts,
    )
}

internal fun PlayerScreenFocusContentLambda111Lambda95Lambda94(
    showAllChannels: MutableState<Boolean>,
    showPlayerControls: MutableState<Boolean>,
) {
    PlayerScreenFocusContentLambda47(showAllChannels, false)
    PlayerScreenFocusContentLambda25(showPlayerControls, true)
}

internal fun PlayerScreenFocusContentLambda111Lambda98Lambda97(
    liveTvChannels: List<XtreamStream>,
    channelFocusIndex: MutableIntState,
    liveStream: XtreamStream,
    liveTvController: LiveTvPlayerController,
    liveTvSession: XtreamSession,
    onSelectChannel: (XtreamStream) -> Unit,
    categoryFocused: MutableState<Boolean>,
    showPlayerControls: MutableState<Boolean>,
    index: Int,
) {
    // The focus index is recorded even when the index is out of range. Only a valid channel
    // changes playback.
    PlayerScreenFocusContentLambda50(channelFocusIndex, index)
    val newChannel = liveTvChannels.getOrNull(index)
    if (newChannel != null) {
        PlayerScreenFocusContentLambda47(categoryFocused, false)
        // Picking the channel that is already playing only shows the controls and does not restart
        // the stream.
        if (newChannel.id != liveStream.id) {
            liveTvController.play(liveTvSession, newChannel)
            onSelectChannel(newChannel)
        } else {
            PlayerScreenFocusContentLambda25(showPlayerControls, true)
        }
    }
}

internal fun PlayerScreenFocusContentLambda111Lambda100Lambda99(
    showAllChannels: MutableState<Boolean>,
    showPlayerControls: MutableState<Boolean>,
) {
    PlayerScreenFocusContentLambda47(showAllChannels, false)
    PlayerScreenFocusContentLambda25(showPlayerControls, true)
}

internal fun PlayerScreenFocusContentLambda111Lambda102Lambda101(
    liveTvController: LiveTvPlayerController,
    timeshiftStatus: MutableState<LiveTvTimeshiftStatus>,
    showPlayerControls: MutableState<Boolean>,
    showPlayerActions: MutableState<Boolean>,
) {
    liveTvController.rewindLive()
    // The status is read back from the controller after each transport action, so the UI shows
    // what the controller reports rather than a value guessed locally.
    PlayerScreenFocusContentLambda22(timeshiftStatus, liveTvController.timeshiftStatus())
    PlayerScreenFocusContentLambda25(showPlayerControls, true)
    PlayerScreenFocusContentLambda28(showPlayerActions, true)
}

internal fun PlayerScreenFocusContentLambda111Lambda104Lambda103(
    liveTvController: LiveTvPlayerController,
    timeshiftStatus: MutableState<LiveTvTimeshiftStatus>,
    showPlayerControls: MutableState<Boolean>,
    showPlayerActions: MutableState<Boolean>,
) {
    liveTvController.togglePlayPause()
    PlayerScreenFocusContentLambda22(timeshiftStatus, liveTvController.timeshiftStatus())
    PlayerScreenFocusContentLambda25(showPlayerControls, true)
    PlayerScreenFocusContentLambda28(showPlayerActions, true)
}

internal fun PlayerScreenFocusContentLambda111Lambda106Lambda105(
    liveTvController: LiveTvPlayerController,
    timeshiftStatus: MutableState<LiveTvTimeshiftStatus>,
    showPlayerControls: MutableState<Boolean>,
    showPlayerActions: MutableState<Boolean>,
) {
    liveTvController.fastForwardLive()
    PlayerScreenFocusContentLambda22(timeshiftStatus, liveTvController.timeshiftStatus())
    PlayerScreenFocusContentLambda25(showPlayerControls, true)
    PlayerScreenFocusContentLambda28(showPlayerActions, true)
}

internal fun PlayerScreenFocusContentLambda111Lambda108Lambda107(
    liveTvController: LiveTvPlayerController,
    timeshiftStatus: MutableState<LiveTvTimeshiftStatus>,
    showPlayerControls: MutableState<Boolean>,
    showPlayerActions: MutableState<Boolean>,
) {
    liveTvController.goLive()
    PlayerScreenFocusContentLambda22(timeshiftStatus, liveTvController.timeshiftStatus())
    PlayerScreenFocusContentLambda25(showPlayerControls, true)
    PlayerScreenFocusContentLambda28(showPlayerActions, true)
}

internal fun PlayerScreenFocusContentLambda111Lambda110Lambda109(
    category: Int,
    channelFocusCategoryIndex: MutableIntState,
    categoryFocused: MutableState<Boolean>,
    showPlayerControls: MutableState<Boolean>,
) {
    // Negative categories are clamped to 0 so the focus index always stays in range.
    PlayerScreenFocusContentLambda50(channelFocusCategoryIndex, category.coerceAtLeast(0))
    PlayerScreenFocusContentLambda47(categoryFocused, true)
    PlayerScreenFocusContentLambda25(showPlayerControls, false)
}

internal fun PlayerScreenFocusContentLambda118Lambda113Lambda112(
    liveTvLibraryController: BelvaLinTvLibraryController,
    liveStream: XtreamStream,
    item: XtreamEpgProgramme,
) { liveTvLibraryController.record.invoke(liveStream, item) }

internal fun PlayerScreenFocusContentLambda118Lambda115Lambda114(
    liveTvLibraryController: BelvaLinTvLibraryController,
    liveStream: XtreamStream,
) { liveTvLibraryController.catchUp.invoke(liveStream) }

internal fun PlayerScreenFocusContentLambda118Lambda117Lambda116(liveTvController: LiveTvPlayerController) { liveTvController.goLive() }

internal fun PlayerScreenFocusContentLambda120Lambda119(showGuideSheet: MutableState<Boolean>) { PlayerScreenFocusContentLambda3(showGuideSheet, false) }

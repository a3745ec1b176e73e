/*
 * Plays live Xtream channels through one ExoPlayer, either from the direct stream URL or, for
 * MPEG-TS when timeshiftEnabled is set, from a local timeshift session that is read through
 * LiveTvTimeshiftDataSource. Both play and playHomePreview go through prepareStream. prepareStream
 * records the stream id, URL and format, so a repeated request for a stream that is still healthy
 * only resumes playback. Home preview mutes the player and disables its audio and text tracks,
 * first saving the volume and track parameters so restoreHomePreviewAudio can put them back. The
 * seek commands work in wall-clock delays when a timeshift session exists and otherwise use the
 * player's own seekable window.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uk.co.belvalin.data.iptv.LiveStreamFormat
import uk.co.belvalin.data.iptv.LiveStreamPreferenceStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.buildXtreamLiveStreamUrl

class LiveTvPlayerController(
    context: Context,
    private val timeshiftEnabled: Boolean = true,
    private val handleAudioFocus: Boolean = true
) {
    private val appContext = context.applicationContext
    private val streamPreferenceStore = LiveStreamPreferenceStore(appContext)
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("BelvaLin AndroidTV")
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(30_000)
    /**
     * The lambda reads timeshiftSession each time a data source opens, so playback always uses the
     * session current at open time, not one captured at construction.
     */
    private val timeshiftDataSourceFactory = LiveTvTimeshiftDataSource.Factory { timeshiftSession }
    private val timeshiftMediaSourceFactory = ProgressiveMediaSource.Factory(timeshiftDataSourceFactory)
    /**
     * Direct-URL items load through this factory with a retry count of at least
     * LIVE_TV_MINIMUM_LOAD_RETRY_COUNT. Timeshift items bypass it because they are set through
     * setMediaSource.
     */
    private val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory)
        .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(LIVE_TV_MINIMUM_LOAD_RETRY_COUNT))
    private val renderersFactory = BelvaLinRenderersFactory(appContext)

    val player: ExoPlayer = ExoPlayer.Builder(appContext)
        .setRenderersFactory(renderersFactory)
        .setMediaSourceFactory(mediaSourceFactory)
        .build()
        .also { configureBelvaLinAudioHandling(it, handleAudioFocus) }

    private var targetView: PlayerView? = null
    private var homePreview = false
    private var volumeBeforeHomePreview: Float = 1f
    /**
     * Holds the saved volume and track values only while homePreview is true;
     * restoreHomePreviewAudio clears it.
     */
    private var tracksBeforeHomePreview: TrackSelectionParameters? = null
    private var timeshiftSession: LiveTvTimeshiftSession? = null
    /**
     * Wall-clock time of position zero in the current timeshift media item. A value of 0 means
     * unknown, and timeshiftStatus then treats playback as sitting at the live edge.
     */
    private var timeshiftPlaybackOriginWallClockMs: Long = 0L

    private val _playbackSelection = MutableStateFlow<LiveTvPlaybackSelection?>(null)
    /**
     * Only play publishes a selection; home preview leaves it unchanged, and stop and release
     * reset it to null.
     */
    internal val playbackSelection: StateFlow<LiveTvPlaybackSelection?> = _playbackSelection.asStateFlow()

    private var currentSession: XtreamSession? = null
    private var currentStream: XtreamStream? = null
    private var currentStreamUrl: String? = null
    private var currentFormat: LiveStreamFormat? = null
    /**
     * Together with currentStreamUrl and currentFormat, this identifies what is loaded. Null means
     * nothing is prepared, so prepareStream skips its stop-and-clear step.
     */
    var currentStreamId: String? = null
        private set

    internal fun playHomePreview(session: XtreamSession, stream: XtreamStream) {
        // The save runs only when entering preview, so changing channels during preview keeps the
        // original volume and tracks instead of saving the muted values over them.
        if (!homePreview) {
            homePreview = true
            volumeBeforeHomePreview = player.volume
            tracksBeforeHomePreview = player.trackSelectionParameters
            player.volume = 0f
            configureBelvaLinAudioHandling(player, false)
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        }
        prepareStream(session, stream, recordSelection = false)
    }

    internal fun stopHomePreview() {
        // Does nothing outside preview, so it cannot interrupt a full playback session.
        if (homePreview) stop()
    }

    /**
     * Undoes playHomePreview: it restores the saved tracks, re-applies audio handling with the
     * constructor's handleAudioFocus flag, then restores the volume.
     */
    private fun restoreHomePreviewAudio() {
        if (!homePreview) return
        homePreview = false
        tracksBeforeHomePreview?.let { player.trackSelectionParameters = it }
        tracksBeforeHomePreview = null
        configureBelvaLinAudioHandling(player, handleAudioFocus)
        player.volume = volumeBeforeHomePreview
    }

    fun play(session: XtreamSession, stream: XtreamStream) {
        // Leaves preview mode before preparing, so a channel already loaded as a muted preview
        // keeps playing with its audio back.
        restoreHomePreviewAudio()
        prepareStream(session, stream, recordSelection = true)
    }

    private fun prepareStream(
        session: XtreamSession,
        stream: XtreamStream,
        recordSelection: Boolean
    ) {
        // The format is reloaded on every call, so a changed preference rebuilds even the same
        // stream. If the URL cannot be built, the method returns before changing any state.
        val format = streamPreferenceStore.loadFormat()
        val streamUrl = buildXtreamLiveStreamUrl(session, stream, format) ?: return
        currentSession = session
        currentStream = stream
        if (recordSelection) _playbackSelection.value = LiveTvPlaybackSelection(session, stream)

        // Reuse needs the same id, URL and format, plus a player that still holds an item, has no
        // error, and is neither idle nor ended. For example, after a load failure playerError is
        // non-null, so the stream is prepared again.
        val samePrepared = currentStreamId == stream.id &&
            currentStreamUrl == streamUrl &&
            currentFormat == format &&
            player.mediaItemCount > 0 &&
            player.playerError == null &&
            player.playbackState != Player.STATE_IDLE &&
            player.playbackState != Player.STATE_ENDED
        if (samePrepared) {
            player.playWhenReady = true
            return
        }

        // The old item is stopped and its timeshift session ended only when the stream, URL or
        // format differs; a failed same-stream item is simply replaced below.
        if (currentStreamId != null &&
            (currentStreamId != stream.id || currentStreamUrl != streamUrl || currentFormat != format)
        ) {
            player.stop()
            player.clearMediaItems()
            stopTimeshiftSession()
        }

        currentStreamId = stream.id
        currentStreamUrl = streamUrl
        currentFormat = format
        // If the session fails to start or yields no target, playback falls back to the direct
        // URL.
        if (timeshiftEnabled && format == LiveStreamFormat.MPEG_TS) {
            stopTimeshiftSession()
            val session = LiveTvTimeshiftSession(appContext, streamUrl, streamId = stream.id)
            if (session.start()) {
                timeshiftSession = session
                val target = session.createPlaybackTarget(0L)
                if (target != null) {
                    timeshiftPlaybackOriginWallClockMs = target.originWallClockMs
                    player.setMediaSource(
                        timeshiftMediaSourceFactory.createMediaSource(
                            buildTimeshiftMediaItem(target.uri)
                        )
                    )
                } else {
                    // Drops a session that started but gave no target, so the seek commands do not
                    // try to use it.
                    stopTimeshiftSession()
                    player.setMediaItem(MediaItem.fromUri(streamUrl))
                }
            } else {
                player.setMediaItem(MediaItem.fromUri(streamUrl))
            }
        } else {
            stopTimeshiftSession()
            player.setMediaItem(MediaItem.fromUri(streamUrl))
        }
        player.playWhenReady = true
        player.prepare()
    }

    fun pauseLive() {
        player.pause()
    }

    fun resumeLive() {
        player.play()
    }

    fun togglePlayPause() {
        if (player.isPlaying) pauseLive() else resumeLive()
    }

    /**
     * With timeshift, the new delay is the current delay plus amountMs, capped at the buffered
     * duration minus LIVE_EDGE_SAFETY_MS. For example, with 60 000 ms buffered, 20 000 ms behind
     * and the default amount, the cap is 57 500 and 50 000 is requested. With 2 000 ms buffered
     * the cap is 0, so the method returns false.
     */
    fun rewindLive(amountMs: Long = 30_000L): Boolean {
        if (timeshiftSession != null) {
            val status = timeshiftStatus()
            val maxDelay = (status.availableDurationMs - LIVE_EDGE_SAFETY_MS).coerceAtLeast(0L)
            if (maxDelay <= 0L) return false
            return restartTimeshiftPlayback(
                requestedDelayMs = (status.behindLiveMs + amountMs).coerceAtMost(maxDelay)
            )
        }
        if (player.isCurrentMediaItemSeekable) {
            player.seekTo((player.currentPosition - amountMs).coerceAtLeast(0L))
            return true
        }
        return false
    }

    fun fastForwardLive(amountMs: Long = 30_000L): Boolean {
        if (timeshiftSession != null) {
            val behindLiveMs = timeshiftStatus().behindLiveMs
            // Anything within the threshold plus amountMs of live jumps to live. For example, 30
            // 000 ms behind with the default amount gives 30 000 <= 35 000, so the call goes live;
            // 60 000 ms behind requests a delay of 30 000.
            if (behindLiveMs <= LIVE_EDGE_THRESHOLD_MS + amountMs) return goLive()
            return restartTimeshiftPlayback(
                requestedDelayMs = (behindLiveMs - amountMs).coerceAtLeast(0L)
            )
        }
        if (!player.isCurrentMediaItemSeekable) return false
        val duration = player.duration
        val nextPosition = player.currentPosition + amountMs
        // On the native path, landing within LIVE_EDGE_THRESHOLD_MS of the window end snaps to the
        // default live position instead of seeking near the edge.
        if (duration > 0L && nextPosition >= duration - LIVE_EDGE_THRESHOLD_MS) {
            player.seekToDefaultPosition()
        } else {
            player.seekTo(if (duration > 0L) nextPosition.coerceAtMost(duration) else nextPosition)
        }
        return true
    }

    fun goLive(): Boolean {
        // Returns false only when there is no session and the current item is not live.
        if (timeshiftSession != null) return restartTimeshiftPlayback(requestedDelayMs = 0L)
        if (player.isCurrentMediaItemLive) {
            player.seekToDefaultPosition()
            player.playWhenReady = true
            return true
        }
        return false
    }

    internal fun timeshiftStatus(): LiveTvTimeshiftStatus {
        val session = timeshiftSession
        if (session != null) {
            val liveEdge = session.liveEdgeWallClockMs()
            val availableDuration = session.availableDurationMs()
            // The position is the target origin plus the player's position, and the delay is
            // clamped to the buffered range. For example, a live edge at 100 000, origin 40 000
            // and position 50 000 give 10 000 ms behind, which is not at the edge.
            val playbackPosition = if (timeshiftPlaybackOriginWallClockMs > 0L) {
                timeshiftPlaybackOriginWallClockMs + player.currentPosition
            } else {
                liveEdge
            }
            val behindLive = (liveEdge - playbackPosition)
                .coerceIn(0L, availableDuration.coerceAtLeast(0L))
            return LiveTvTimeshiftStatus(
                supported = true,
                availableDurationMs = availableDuration,
                behindLiveMs = behindLive,
                isAtLiveEdge = behindLive <= LIVE_EDGE_THRESHOLD_MS,
                isPaused = !player.playWhenReady
            )
        }
        val isLive = player.isCurrentMediaItemLive
        val isSeekable = player.isCurrentMediaItemSeekable
        // Without timeshift, the delay is the player's live offset, with an unset or negative
        // offset treated as 0, judged against the wider native threshold.
        val liveOffset = player.currentLiveOffset
            .takeIf { it != C.TIME_UNSET && it >= 0L }
            ?: 0L
        return LiveTvTimeshiftStatus(
            supported = isLive && isSeekable,
            availableDurationMs = if (isLive && isSeekable && player.duration > 0L) {
                player.duration
            } else {
                0L
            },
            behindLiveMs = liveOffset,
            isAtLiveEdge = liveOffset <= NATIVE_LIVE_EDGE_THRESHOLD_MS,
            isPaused = !player.playWhenReady
        )
    }

    private fun buildTimeshiftMediaItem(uri: String): MediaItem =
        MediaItem.Builder()
            .setUri(uri)
            .setMimeType(MimeTypes.VIDEO_MP2T)
            .build()

    /**
     * Replaces the media source with one starting at the requested delay and keeps playWhenReady,
     * so a paused seek stays paused. Returns false, leaving playback untouched, when there is no
     * session or no target.
     */
    private fun restartTimeshiftPlayback(requestedDelayMs: Long): Boolean {
        val session = timeshiftSession ?: return false
        val target = session.createPlaybackTarget(requestedDelayMs) ?: return false
        val shouldPlay = player.playWhenReady
        timeshiftPlaybackOriginWallClockMs = target.originWallClockMs
        player.setMediaSource(timeshiftMediaSourceFactory.createMediaSource(buildTimeshiftMediaItem(target.uri)))
        player.playWhenReady = shouldPlay
        player.prepare()
        return true
    }

    private fun stopTimeshiftSession() {
        timeshiftSession?.stop()
        timeshiftSession = null
        // Resetting the origin stops timeshiftStatus from computing positions from a stale target.
        timeshiftPlaybackOriginWallClockMs = 0L
    }

    fun retryCurrent() {
        val session = currentSession ?: return
        val stream = currentStream ?: return
        player.stop()
        player.clearMediaItems()
        stopTimeshiftSession()
        // Clearing the identifiers prevents the samePrepared shortcut and the redundant stop in
        // prepareStream, which forces a full rebuild; play also ends any preview.
        currentStreamId = null
        currentStreamUrl = null
        currentFormat = null
        play(session, stream)
    }

    /**
     * Resets every identifier and the session, so a later retryCurrent returns without doing
     * anything until play is called again.
     */
    fun stop() {
        _playbackSelection.value = null
        player.stop()
        restoreHomePreviewAudio()
        player.clearMediaItems()
        stopTimeshiftSession()
        currentStreamId = null
        currentStreamUrl = null
        currentFormat = null
        currentSession = null
        currentStream = null
    }

    fun attach(view: PlayerView) {
        // switchTargetView moves the player's output from the previous view to the new one;
        // attaching the current view again does nothing.
        if (targetView === view) return
        PlayerView.switchTargetView(player, targetView, view)
        targetView = view
    }

    fun detach(view: PlayerView) {
        if (targetView === view) {
            PlayerView.switchTargetView(player, view, null)
            targetView = null
        } else {
            // A view that is not the target is only unbound, leaving the current target's output
            // in place.
            view.player = null
        }
    }

    /**
     * Only the playback selection, view reference and timeshift session are cleared; the player
     * must not be used after this.
     */
    fun release() {
        _playbackSelection.value = null
        targetView = null
        stopTimeshiftSession()
        player.release()
    }

    private companion object {
        // Minimum load retry count for live stream sources.
        const val LIVE_TV_MINIMUM_LOAD_RETRY_COUNT = 6
        /**
         * Tolerance for counting timeshift playback as live, and the distance at which
         * fast-forward snaps to live.
         */
        const val LIVE_EDGE_THRESHOLD_MS = 5_000L
        /**
         * Margin that keeps a rewind short of the oldest buffered data.
         */
        const val LIVE_EDGE_SAFETY_MS = 2_500L
        /**
         * Wider at-live tolerance, used only with the player's own live offset.
         */
        const val NATIVE_LIVE_EDGE_THRESHOLD_MS = 8_000L
    }
}

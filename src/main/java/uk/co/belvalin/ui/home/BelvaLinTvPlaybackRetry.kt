/*
 * Packs the retry step into a no-argument function object that carries the error, request, player
 * and playback state holders. Invoking it forwards all of them to retry. It holds the same player,
 * request, position, pending seek and visibility holders as the toggle action, plus the error
 * holder.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class BelvaLinTvPlaybackRetry(
    private val error: MutableState<String?>,
    private val request: BelvaLinTvPlayback,
    private val player: ExoPlayer,
    private val stoppedForBackground: MutableState<Boolean>,
    private val position: MutableLongState,
    private val pendingSeek: MutableState<Long?>,
    private val shown: MutableState<Boolean>,
    private val pulse: MutableIntState,
) : () -> Unit {
    /**
     * Only holder references are kept, so retry sees the values current at the time of the call.
     */
    override fun invoke() = retry(
        error = error,
        request = request,
        player = player,
        stoppedForBackground = stoppedForBackground,
        position = position,
        pendingSeek = pendingSeek,
        shown = shown,
        pulse = pulse,
    )
}

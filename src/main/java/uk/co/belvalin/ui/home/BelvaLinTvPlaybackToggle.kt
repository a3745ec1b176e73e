/*
 * Turns toggle into a no-argument function object over a player, a request and shared Compose
 * state. Calling it forwards all seven captured values to toggle, including the background-stop
 * flag, position and pending seek it shares with the retry action.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class BelvaLinTvPlaybackToggle(
    private val player: ExoPlayer,
    private val shown: MutableState<Boolean>,
    private val pulse: MutableIntState,
    private val request: BelvaLinTvPlayback,
    private val stoppedForBackground: MutableState<Boolean>,
    private val position: MutableLongState,
    private val pendingSeek: MutableState<Long?>,
) : () -> Unit {
    /**
     * Each call reads the holders' current values, not the values captured when the object was
     * built.
     */
    override fun invoke() = toggle(
        player = player,
        shown = shown,
        pulse = pulse,
        request = request,
        stoppedForBackground = stoppedForBackground,
        position = position,
        pendingSeek = pendingSeek,
    )
}

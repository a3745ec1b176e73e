/*
 * Adapts seekTo into a one-argument function. The player, the request and six state holders are
 * captured once at construction, so a caller passes only the target position. That target is
 * forwarded unchanged as the final argument.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private class SeekToFunction(
    private val player: ExoPlayer,
    private val request: BelvaLinTvPlayback,
    private val durationState: MutableLongState,
    private val archiveAnchorState: MutableLongState,
    private val pendingSeekState: MutableState<Long?>,
    private val positionState: MutableLongState,
    private val shownState: MutableState<Boolean>,
    private val pulseState: MutableIntState
) : (Long) -> Unit {
    override fun invoke(target: Long) = seekTo(
        player,
        request,
        durationState,
        archiveAnchorState,
        pendingSeekState,
        positionState,
        shownState,
        pulseState,
        target
    )
}

/*
 * Wraps openTracks as a no-argument function object that can be passed as an action. Each call
 * forwards the captured track options and Compose state holders, so any writes openTracks makes
 * reach the shared UI state.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BelvaLinTvPlaybackOpenTracks(
    private val options: List<MediaServerPlayerTrackOption>,
    private val trackMenu: MutableState<Boolean>,
    private val info: MutableState<Boolean>,
    private val trackIndex: MutableIntState,
    private val shown: MutableState<Boolean>,
    private val pulse: MutableIntState,
) : () -> Unit {
    /**
     * A fresh call with the same holders is made on every invocation, and nothing is cached
     * between calls.
     */
    override fun invoke() = openTracks(
        options = options,
        trackMenu = trackMenu,
        info = info,
        trackIndex = trackIndex,
        shown = shown,
        pulse = pulse,
    )
}

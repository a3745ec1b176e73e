/*
 * Describes live TV timeshift state; defaults mean unsupported, no buffer, playing at the live
 * edge.
 */
package uk.co.belvalin.ui.home

internal data class LiveTvTimeshiftStatus(
    val supported: Boolean = false,
    val availableDurationMs: Long = 0L,
    val behindLiveMs: Long = 0L,
    val isAtLiveEdge: Boolean = true,
    val isPaused: Boolean = false,
)

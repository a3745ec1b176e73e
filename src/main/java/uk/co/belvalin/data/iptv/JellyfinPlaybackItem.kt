/*
 * Holds an item's id, name, resume position and runtime, and converts both tick values into
 * milliseconds.
 */
package uk.co.belvalin.data.iptv

import kotlin.ranges.coerceAtLeast

data class JellyfinPlaybackItem(
    val id: String,
    val name: String,
    val resumePositionTicks: Long = 0L,
    val runTimeTicks: Long? = null,
) {
    val resumePositionMs: Long get() = (resumePositionTicks / 10_000L).coerceAtLeast(0L)
    /**
     * Null when the runtime is missing, zero or negative.
     */
    val durationMs: Long? get() = runTimeTicks?.takeIf { it > 0 }?.div(10_000L)
}

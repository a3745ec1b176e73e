/*
 * Playback request: stream URI, titles, millisecond position and duration, and optional archive
 * details; numbers default to zero.
 */
package uk.co.belvalin.ui.home

internal data class BelvaLinTvPlayback(
    val uri: String,
    val title: String,
    val subtitle: String,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val archive: BelvaLinArchivePlayback? = null,
)

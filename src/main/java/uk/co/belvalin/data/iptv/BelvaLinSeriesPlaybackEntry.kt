/*
 * Holds one stored playback record for a series episode and derives how far through it playback
 * got as a fraction from 0 to 1.
 */
package uk.co.belvalin.data.iptv

import kotlin.ranges.coerceIn

data class BelvaLinSeriesPlaybackEntry(
    val seriesId: String,
    val seriesName: String,
    val seriesCoverUrl: String?,
    val categoryId: String,
    val episodeId: String,
    val episodeTitle: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val containerExtension: String?,
    val imageUrl: String?,
    val positionMs: Long,
    val durationMs: Long,
    val watched: Boolean,
    val updatedAt: Long,
) {
    /**
     * A duration of zero or less yields 0, and the ratio is clamped, so 90_000 of 60_000 ms gives
     * 1.
     */
    val progressFraction: Float
        get() = if (durationMs <= 0L) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
}

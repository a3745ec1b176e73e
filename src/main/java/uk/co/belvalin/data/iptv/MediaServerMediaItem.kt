/*
 * Holds one media server catalogue entry with the user's watch state, and derives display values
 * from the raw runtime ticks. A minute is 600,000,000 ticks, so a second is 10,000,000.
 */
package uk.co.belvalin.data.iptv

import kotlin.ranges.coerceIn

data class MediaServerMediaItem(
    val id: String,
    val name: String,
    val kind: MediaServerMediaKind,
    val overview: String?,
    val productionYear: Int?,
    val communityRating: Double?,
    val runTimeTicks: Long?,
    val primaryImageTag: String?,
    val backdropImageTag: String?,
    val played: Boolean,
    val playbackPositionTicks: Long,
    val favourite: Boolean,
    val genres: List<String>,
    /** Series name for episode items. */
    val seriesName: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    /** Server-reported add time in epoch seconds, or null when absent. */
    val dateAddedEpochSeconds: Long? = null
) {
    /**
     * Whole minutes by integer division, so 5,400,000,000 ticks gives 90 and 5,999,999,999 gives
     * 99; null when ticks are absent, zero or negative.
     */
    val runtimeMinutes: Long?
        get() = runTimeTicks?.takeIf { it > 0 }?.let { it / 600_000_000L }

    val resumeFraction: Float
        get() {
            // Without a known runtime there is no fraction to show, so the result is 0.
            val total = runTimeTicks ?: return 0f
            if (total <= 0 || playbackPositionTicks <= 0) return 0f
            // A position of 300 over 1,200 ticks gives 0.25; a position past the runtime is
            // clamped to 1.
            return (playbackPositionTicks.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        }
}

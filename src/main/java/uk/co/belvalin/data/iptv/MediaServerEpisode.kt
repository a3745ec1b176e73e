package uk.co.belvalin.data.iptv

/**
 * A single episode of a series — [indexNumber] is the episode number within the season,
 * [seasonNumber] the season the episode belongs to. [resumeFraction] is the fraction watched,
 * 0.0 when there is no runtime or no playback position.
 */
data class MediaServerEpisode(
    val id: String,
    val name: String,
    val indexNumber: Int,
    val seasonNumber: Int,
    val overview: String?,
    val runTimeTicks: Long?,
    val primaryImageTag: String?,
    val played: Boolean,
    val playbackPositionTicks: Long,
) {
    /**
     * Ticks are 100 ns units, so 600,000,000 per minute; 3,000,000,000 ticks gives 5. Division
     * truncates partial minutes.
     */
    val runtimeMinutes: Long?
        get() = runTimeTicks?.takeIf { it > 0 }?.let { it / 600_000_000L }

    val resumeFraction: Float
        get() = if (runTimeTicks != null && runTimeTicks > 0 && playbackPositionTicks > 0) {
            (playbackPositionTicks.toFloat() / runTimeTicks.toFloat()).coerceIn(0f, 1f)
        } else {
            // Zero when runtime is missing or non-positive, or nothing has been played, avoiding
            // division by zero.
            0f
        }
}

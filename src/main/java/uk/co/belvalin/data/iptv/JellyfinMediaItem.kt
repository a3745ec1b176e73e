package uk.co.belvalin.data.iptv

/**
 * Domain DTO for a single item exposed by a Jellyfin library.
 *
 * @property id Jellyfin item id.
 * @property name display title.
 * @property kind coarse type of the item.
 * @property overview plot / synopsis, or `null` when absent.
 * @property productionYear `yyyy` int.
 * @property communityRating community rating.
 * @property runTimeTicks run time in 100ns ticks (Jellyfin's native unit).
 *   Convert via [runtimeMinutes].
 * @property primaryImageTag Jellyfin image tag for the poster, or `null`
 *   when there's no art.
 * @property backdropImageTag image tag for the wide backdrop art.
 * @property played `true` for the watched state.
 * @property playbackPositionTicks resume position in 100ns ticks. `0`
 *   means "not started".
 * @property favourite `true` if the user has favourited the item.
 * @property genres genre strings.
 * @property seriesName the parent series title, if any.
 * @property seasonNumber season index, if any.
 * @property episodeNumber episode index within the season, if any.
 * @property dateAddedEpochSeconds when the item was added to the library.
 */
data class JellyfinMediaItem(
    val id: String,
    val name: String,
    val kind: JellyfinMediaKind,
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
    val seriesName: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val dateAddedEpochSeconds: Long? = null,
) {
    /** Run time converted to whole minutes, or `null` when unknown. */
    val runtimeMinutes: Long?
        // 100ns ticks: 10,000,000 per second, 600,000,000 per minute.
        get() = runTimeTicks?.takeIf { it > 0L }?.let { it / 600_000_000L }

    /**
     * Fraction of the item that's been watched, in `[0f, 1f]`. `0`
     * means "not started" or unknown.
     */
    val resumeFraction: Float
        get() {
            // A missing run time becomes zero here so the guard below treats unknown and zero
            // alike.
            val ticks = runTimeTicks ?: 0L
            // Returning early avoids division by zero and keeps a zero or negative position at
            // zero rather than negative.
            if (ticks <= 0L || playbackPositionTicks <= 0L) return 0f
            // Clamping keeps a position past the stated run time at 1f; for example, 7,200,000,000
            // ticks played of 6,000,000,000 would otherwise give 1.2. Conversion to Float loses
            // precision on large tick counts, which is tolerable for a progress fraction.
            return (playbackPositionTicks.toFloat() / ticks.toFloat()).coerceIn(0f, 1f)
        }
}

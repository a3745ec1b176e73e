/*
 * Describes a resumable item and derives values from its tick fields: a resume time in
 * milliseconds, a 0..1 progress fraction, and a title and subtitle that differ for episodes.
 */
package uk.co.belvalin.data.iptv

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class JellyfinResumeItem(
    val id: String,
    val name: String,
    val type: String,
    val seriesId: String?,
    val seriesName: String?,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val imageType: String,
    val imageTag: String?,
    val backdropImageTag: String?,
    val playbackPositionTicks: Long,
    val runTimeTicks: Long?,
) {
    /**
     * Negative positions clamp to zero before dividing by 10,000 ticks per millisecond.
     */
    val resumePositionMs: Long get() = playbackPositionTicks.coerceAtLeast(0L) / 10_000L

    val progressFraction: Float
        get() =
            if (runTimeTicks == null || runTimeTicks <= 0L || playbackPositionTicks <= 0L) {
                0f
            } else {
                (playbackPositionTicks.toFloat() / runTimeTicks.toFloat()).coerceIn(0f, 1f)
            }

    val displayTitle: String
        get() = if (type.equals("Episode", ignoreCase = true) && !seriesName.isNullOrBlank()) {
            seriesName
        } else {
            name
        }

    val displaySubtitle: String?
        get() = if (type.equals("Episode", ignoreCase = true)) {
            val code = when {
                seasonNumber != null && episodeNumber != null ->
                    "S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
                episodeNumber != null -> "Episode $episodeNumber"
                else -> null
            }
            listOfNotNull(code, name).joinToString("  •  ").takeIf { it.isNotBlank() }
        } else {
            null
        }
}

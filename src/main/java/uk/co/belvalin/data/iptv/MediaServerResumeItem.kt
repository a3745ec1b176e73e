/*
 * Holds one partly watched media server item and derives from it a millisecond resume position, a
 * progress fraction from 0 to 1, and a title and subtitle that favour the series name for
 * episodes.
 */
package uk.co.belvalin.data.iptv

data class MediaServerResumeItem(
    val id: String,
    val name: String,
    val type: String,
    val seriesId: String? = null,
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
     * Negative positions clamp to zero before dividing, so 50,000,000 ticks becomes 5,000 ms.
     */
    val resumePositionMs: Long
        get() = playbackPositionTicks.coerceAtLeast(0) / 10_000L

    val progressFraction: Float
        get() {
            val runtime = runTimeTicks ?: return 0f
            // A zero or negative value yields 0, so nothing is ever divided by zero.
            if (runtime <= 0 || playbackPositionTicks <= 0) {
                return 0f
            }
            return (playbackPositionTicks.toFloat() / runtime.toFloat()).coerceIn(0f, 1f)
        }

    val displayTitle: String
        get() = if (type.equals("Episode", ignoreCase = true) && !seriesName.isNullOrBlank()) {
            seriesName
        } else {
            name
        }

    val displaySubtitle: String?
        get() = if (type.equals("Episode", ignoreCase = true)) {
            // Season 1, episode 3, name Pilot gives "S01E03  •  Pilot"; with no season number it
            // reads "Episode 3  •  Pilot".
            listOfNotNull(
                if (seasonNumber != null && episodeNumber != null) {
                    "S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
                } else {
                    episodeNumber?.let { "Episode $it" }
                },
                name,
            ).joinToString("  •  ").takeIf { it.isNotBlank() }
        } else {
            null
        }
}

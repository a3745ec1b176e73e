/*
 * Holds one playable media server item and derives millisecond timings and episode-aware display
 * text from its raw tick and series fields. displayTitle and displaySubtitle both depend on
 * isEpisode, and the subtitle joins episodeCode with the item name.
 */
package uk.co.belvalin.data.iptv

import kotlin.ranges.coerceAtLeast

data class MediaServerPlaybackItem(
    val id: String,
    val name: String,
    val resumePositionTicks: Long = 0,
    val runTimeTicks: Long? = null,
    val mediaSourceId: String? = null,
    val playMethod: String = "DirectPlay",
    val mediaType: String? = null,
    val seriesName: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null
) {
    // Ticks are 100 ns units, so 10,000 ticks make one millisecond.
    val resumePositionMs: Long
        get() = (resumePositionTicks / 10_000L).coerceAtLeast(0L)

    /**
     * A zero or negative run time gives null rather than 0; for example, 36,000,000,000 ticks give
     * 3,600,000 ms.
     */
    val durationMs: Long?
        get() = runTimeTicks
            ?.takeIf { it > 0L }
            ?.let { it / 10_000L }

    /**
     * A non-blank seriesName alone makes this true, whatever mediaType says.
     */
    val isEpisode: Boolean
        get() = mediaType.equals("Episode", ignoreCase = true) || !seriesName.isNullOrBlank()

    val episodeCode: String?
        get() {
            val season = seasonNumber
            val episode = episodeNumber
            return when {
                // Season 1, episode 5 gives S01E05; numbers above 99 keep all their digits.
                season != null && episode != null ->
                    "S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}"
                episode != null -> "Episode $episode"
                else -> null
            }
        }

    val displayTitle: String?
        get() = if (isEpisode && !seriesName.isNullOrBlank()) seriesName else name

    val displaySubtitle: String?
        get() {
            if (!isEpisode) return null
            return listOfNotNull(
                episodeCode,
                name.takeIf(String::isNotBlank)
            ).joinToString("  •  ").takeIf(String::isNotBlank)
        }
}

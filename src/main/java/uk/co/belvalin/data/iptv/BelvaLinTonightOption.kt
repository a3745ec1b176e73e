/*
 * Describes one candidate for tonight: a discovery item, optionally narrowed to an Xtream or
 * media-server episode, with its duration, genres, key and title.
 */
package uk.co.belvalin.data.iptv

import kotlin.math.ceil

data class BelvaLinTonightOption(
    val item: BelvaLinDiscoveryItem,
    val durationMs: Long,
    val genres: Set<String>,
    val episode: XtreamEpisode? = null,
    val serverEpisode: MediaServerMediaItem? = null
) {
    val isEpisode get() = episode != null || serverEpisode != null
    val key get() = item.pick.candidate.entry.key + if (isEpisode) ":episode:${episode?.id ?: serverEpisode!!.id}" else ""
    /**
     * Rounds up, so 90_001 ms gives 2 minutes.
     */
    val minutes get() = ceil(durationMs / 60_000.0).toInt()
    val season get() = if (episode != null) episode.seasonNumber else serverEpisode?.seasonNumber
    val number get() = if (episode != null) episode.episodeNumber else serverEpisode?.episodeNumber
    /**
     * Adds an SxxEyy tag only when both numbers are positive, and otherwise a plain Episode suffix
     * for episodes.
     */
    val title get() = "${item.pick.candidate.entry.title}${if ((season ?: 0) > 0 && (number ?: 0) > 0) " · S${season.toString().padStart(2, '0')}E${number.toString().padStart(2, '0')}" else if (isEpisode) " · Episode" else ""}"
}

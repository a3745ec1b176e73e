/*
 * Holds a title's runtime in milliseconds, its genres, its year and optional episode records.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinTonightMetadata(
    val durationMs: Long?,
    val genres: Set<String>,
    val year: String? = null,
    val episode: XtreamEpisode? = null,
    val serverEpisode: MediaServerMediaItem? = null
)

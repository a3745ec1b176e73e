/*
 * Holds one episode's id, title, season and episode numbers, with optional details such as
 * duration, rating and release date kept as nullable strings.
 */
package uk.co.belvalin.data.iptv

data class XtreamEpisode(
    val id: String,
    val title: String,
    val episodeNumber: Int,
    val seasonNumber: Int,
    val containerExtension: String?,
    val imageUrl: String?,
    val plot: String?,
    val duration: String?,
    val rating: String?,
    val releaseDate: String?,
)

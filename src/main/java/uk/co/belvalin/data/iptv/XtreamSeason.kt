package uk.co.belvalin.data.iptv

/** A season within a series. */
data class XtreamSeason(
    val number: Int,
    val name: String,
    val coverUrl: String?,
    val overview: String?,
    val airDate: String?,
    val episodes: List<XtreamEpisode>,
)

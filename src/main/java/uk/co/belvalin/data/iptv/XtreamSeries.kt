package uk.co.belvalin.data.iptv

/** Un série Xtream (catalogue). */
data class XtreamSeries(
    val id: String,
    val name: String,
    val coverUrl: String?,
    val categoryId: String,
    val plot: String?,
    val genre: String?,
    val rating: String?,
    val releaseDate: String?,
    val backdropUrl: String?,
)

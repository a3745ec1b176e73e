package uk.co.belvalin.data.iptv

/** Fiche complète d'une série (cover + seasons/episodes). */
data class XtreamSeriesDetails(
    val id: String,
    val name: String,
    val coverUrl: String?,
    val backdropUrl: String?,
    val plot: String?,
    val genre: String?,
    val rating: String?,
    val releaseDate: String?,
    val director: String?,
    val cast: String?,
    val episodeRuntime: String?,
    val seasons: List<XtreamSeason>,
)

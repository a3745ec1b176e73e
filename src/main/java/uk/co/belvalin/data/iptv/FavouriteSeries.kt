package uk.co.belvalin.data.iptv

/**
 * A favourite Series title. Stored as a flat snapshot of the series' fields,
 * decoupled from [XtreamSeries].
 */
data class FavouriteSeries(
    val id: String,
    val name: String,
    val coverUrl: String?,
    val categoryId: String,
    val plot: String?,
    val genre: String?,
    val rating: String?,
    val releaseDate: String?,
    val backdropUrl: String?,
) {
    /**
     * Rebuilds a series from the snapshot; every nullable field passes through unchanged.
     */
    fun toXtreamSeries(): XtreamSeries = XtreamSeries(
        id = id,
        name = name,
        coverUrl = coverUrl,
        categoryId = categoryId,
        plot = plot,
        genre = genre,
        rating = rating,
        releaseDate = releaseDate,
        backdropUrl = backdropUrl,
    )
}

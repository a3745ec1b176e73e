package uk.co.belvalin.data.iptv

/**
 * A favourite Movies title. Stored as a flat snapshot of the movie's fields,
 * decoupled from [XtreamMovie].
 */
data class FavouriteMovie(
    /** Provider stream id. */
    val id: String,
    val name: String,
    val posterUrl: String?,
    val categoryId: String,
    val containerExtension: String?,
    val rating: String?,
    val year: String?,
    val releaseDate: String? = null,
) {
    /**
     * Rebuilds a movie from the snapshot; releaseDate stays null for favourites saved without it.
     */
    fun toXtreamMovie(): XtreamMovie = XtreamMovie(
        id = id,
        name = name,
        posterUrl = posterUrl,
        categoryId = categoryId,
        containerExtension = containerExtension,
        rating = rating,
        year = year,
        releaseDate = releaseDate,
    )
}

package uk.co.belvalin.data.iptv

/**
 * Results of a search across live TV, movies and series.
 */
data class IptvSearchResults(
    val liveTv: List<XtreamStream>,
    val movies: List<XtreamMovie>,
    val series: List<XtreamSeries>,
) {
    /**
     * Computed on each read; 2 channels, 3 movies and 0 series give 5.
     */
    val totalCount: Int get() = liveTv.size + movies.size + series.size
}

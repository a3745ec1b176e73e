/*
 * Holds the detailed fields for one movie as strings; every field except id and name may be null.
 */
package uk.co.belvalin.data.iptv

data class XtreamMovieDetails(val id: String, val name: String, val plot: String?, val posterUrl: String?, val backdropUrl: String?, val genre: String?, val releaseDate: String?, val rating: String?, val duration: String?, val director: String?, val cast: String?, val containerExtension: String?)

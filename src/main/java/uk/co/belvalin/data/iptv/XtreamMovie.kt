/*
 * Holds one movie's listing fields as strings; only releaseDate has a default, null.
 */
package uk.co.belvalin.data.iptv

data class XtreamMovie(
	val id: String,
	val name: String,
	val posterUrl: String?,
	val categoryId: String,
	val containerExtension: String?,
	val rating: String?,
	val year: String?,
	val releaseDate: String? = null)

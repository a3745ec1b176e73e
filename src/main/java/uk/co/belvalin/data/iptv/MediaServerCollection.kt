/*
 * Holds one collection's id, name and optional image tags; the child count and source library id
 * default to null when left out.
 */
package uk.co.belvalin.data.iptv

data class MediaServerCollection(
    val id: String,
    val name: String,
    val primaryImageTag: String?,
    val backdropImageTag: String?,
    val childCount: Int? = null,
    val sourceLibraryId: String? = null,
)

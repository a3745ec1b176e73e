/*
 * Immutable value for one library, holding its id, name, optional collection-type string, media
 * kind and optional primary image tag.
 */
package uk.co.belvalin.data.iptv

data class MediaServerLibrary(
    val id: String,
    val name: String,
    val collectionType: String?,
    val type: MediaServerLibraryType,
    val primaryImageTag: String?,
)

package uk.co.belvalin.data.iptv

/**
 * A user-visible Jellyfin library.
 *
 * @property id the Jellyfin item id.
 * @property name human-readable title ("Movies", "TV Shows", ...).
 * @property collectionType Jellyfin's `CollectionType` string ("movies",
 *   "tvshows", "homevideos", ...), or `null` when absent.
 * @property type coarse classification of the library.
 * @property primaryImageTag Jellyfin image tag for the library art,
 *   or `null` when no art is set.
 */
data class JellyfinLibrary(
    val id: String,
    val name: String,
    val collectionType: String?,
    val type: JellyfinLibraryType,
    val primaryImageTag: String?,
)

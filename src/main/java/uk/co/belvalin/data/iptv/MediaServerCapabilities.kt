/*
 * Flags for optional media-server features; each stays false unless set explicitly.
 */
package uk.co.belvalin.data.iptv

data class MediaServerCapabilities(
    val collections: Boolean = false,
    val favourites: Boolean = false,
    val recentlyAdded: Boolean = false,
    val nextUp: Boolean = false,
    val playlists: Boolean = false
)

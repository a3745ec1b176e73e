/*
 * Holds a media server playlist's identity, image tags and optional item count.
 */
package uk.co.belvalin.data.iptv

data class MediaServerPlaylist(
    val id: String,
    val name: String,
    val primaryImageTag: String?,
    val backdropImageTag: String?,
    val childCount: Int? = null
)

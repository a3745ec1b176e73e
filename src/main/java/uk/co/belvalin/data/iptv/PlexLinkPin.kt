/*
 * Holds a link PIN's numeric id, its code and its lifetime in seconds.
 */
package uk.co.belvalin.data.iptv

data class PlexLinkPin(
    val id: Long,
    val code: String,
    val expiresInSeconds: Int,
)

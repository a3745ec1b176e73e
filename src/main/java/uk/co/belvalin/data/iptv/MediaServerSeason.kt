/*
 * Holds the id, name, index and optional image tag of one series season.
 */
package uk.co.belvalin.data.iptv

data class MediaServerSeason(
    val id: String,
    val name: String,
    val indexNumber: Int,
    val primaryImageTag: String?,
)

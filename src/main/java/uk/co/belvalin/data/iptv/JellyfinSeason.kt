/*
 * Holds a season's id, name, index number and optional primary image tag.
 */
package uk.co.belvalin.data.iptv

data class JellyfinSeason(
    val id: String,
    val name: String,
    val indexNumber: Int,
    val primaryImageTag: String?,
)

/*
 * Immutable value for one Plex server choice, including its access token.
 */
package uk.co.belvalin.data.iptv

data class PlexServerOption(
    val name: String,
    val machineIdentifier: String,
    val serverUrl: String,
    val accessToken: String,
    val ownerId: String?,
    val owned: Boolean,
    val local: Boolean,
)

/*
 * Holds one Jellyfin login: server URL, user, access token and device ids.
 */
package uk.co.belvalin.data.iptv

data class JellyfinSession(
    val serverUrl: String,
    val userId: String,
    val userName: String,
    val accessToken: String,
    val deviceId: String,
    val serverId: String?,
)

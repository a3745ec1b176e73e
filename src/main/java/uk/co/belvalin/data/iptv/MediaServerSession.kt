/*
 * Holds one signed-in media server account: provider, server address, user, access token and
 * device id.
 */
package uk.co.belvalin.data.iptv

data class MediaServerSession(
    val provider: MediaServerProviderType,
    val serverUrl: String,
    val userId: String,
    val userName: String,
    val accessToken: String,
    val deviceId: String,
    val serverId: String?,
    val accountToken: String? = null,
    val serverName: String? = null,
)

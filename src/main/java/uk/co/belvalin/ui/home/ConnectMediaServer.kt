/*
 * Turns a pairing payload into a Jellyfin or Emby media-server session. The provider name and the
 * required fields are checked first, with no network call. Only then does
 * `MediaServerClient.authenticate` run. A successful session is saved, passed to the callback and
 * reported as a short message. Every failure comes back as `Result.failure` rather than being
 * thrown.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.pairing.BelvaLinPairingPayload

internal suspend fun connectMediaServer(
    payload: BelvaLinPairingPayload,
    mediaServerDeviceId: String,
    mediaServerCredentialStore: MediaServerCredentialStore,
    onMediaServerSessionChanged: (MediaServerSession?) -> Unit,
): Result<String> {
    // The provider name is matched without regard to case, so "Emby" maps to EMBY. A null or any
    // other value returns failure at once.
    val type = when (payload.mediaServerProvider?.lowercase()) {
        "jellyfin" -> MediaServerProviderType.JELLYFIN
        "emby" -> MediaServerProviderType.EMBY
        else -> null
    } ?: return Result.failure(
        IllegalArgumentException("Choose Jellyfin or Emby on your phone. Plex continues to use Plex account linking on the TV.")
    )
    // `isBlank` also rejects values that are only whitespace, which would be empty after the trims
    // below.
    if (payload.serverUrl.isBlank() || payload.username.isBlank()) {
        return Result.failure(IllegalArgumentException("Server address and username are required."))
    }
    val result = MediaServerClient.authenticate(
        serverUrl = payload.serverUrl.trim(),
        username = payload.username.trim(),
        password = payload.password,
        deviceId = mediaServerDeviceId,
        provider = type,
    )
    // `map` runs only on success; an authentication failure passes through unchanged.
    return result
        .map { session ->
            mediaServerCredentialStore.saveSession(session)
            // The session is saved before the callback runs, then turned into a message such as
            // "Jellyfin connected", using the provider's display name.
            onMediaServerSessionChanged(session)
            "${session.provider.displayName} connected"
        }
}

/*
 * Signs in to an IPTV (Xtream) account or a media server, either from the startup form's state
 * holders or from a phone pairing payload. The form variants read the current MutableState values,
 * call the matching client's authenticate, and report through onConnected or onError. On failure
 * they also clear the connecting flag. The pairing variants check the payload first, then return a
 * Result holding either a status message or the original failure.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.pairing.BelvaLinPairingPayload
import uk.co.belvalin.deployment.BelvaLinIptvProvider

/** Signs in to the IPTV account entered on the form; the saved session uses the URL without a trailing slash. */
internal suspend fun iptvLoginConnect(
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    showProviderPicker: Boolean,
    selectedProviderId: MutableState<String?>,
    providers: MutableState<List<BelvaLinIptvProvider>>,
    connecting: MutableState<Boolean>,
    onConnected: (XtreamSession) -> Unit,
    onError: (String) -> Unit,
) {
    // Only the URL and username are trimmed; the password is used exactly as typed, so leading or
    // trailing spaces stay part of it.
    val url = serverUrl.value.trim()
    val user = username.value.trim()
    val pass = password.value
    // On success the managed provider fields are filled only when the picker is shown; the name
    // comes from the provider whose id matches the selection and is null if none matches.
    XtreamClient.authenticate(url, user, pass).fold(
        onSuccess = { account ->
            onConnected(
                XtreamSession(
                    serverUrl = serverUrl.value.trim().trimEnd('/'),
                    username = username.value.trim(),
                    password = password.value,
                    account = account,
                    managedProviderId = if (showProviderPicker) selectedProviderId.value else null,
                    managedProviderName = if (showProviderPicker) providers.value.firstOrNull { it.id == selectedProviderId.value }?.name else null,
                ),
            )
        },
        onFailure = {
            onError(it.message ?: "BelvaLin could not connect to the IPTV account.")
            connecting.value = false
        },
    )
}

/**
 * Unlike the IPTV form, the raw field values go to authenticate untrimmed. On success connecting
 * is cleared before onConnected runs, and on failure it is cleared after onError.
 */
internal suspend fun mediaServerLoginConnect(
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    deviceId: String,
    selectedProvider: MutableState<MediaServerProviderType>,
    connecting: MutableState<Boolean>,
    onConnected: (MediaServerSession) -> Unit,
    onError: (String) -> Unit,
) {
    MediaServerClient.authenticate(
        serverUrl = serverUrl.value,
        username = username.value,
        password = password.value,
        deviceId = deviceId,
        provider = selectedProvider.value,
    ).fold(
        onSuccess = {
            connecting.value = false
            onConnected(it)
        },
        onFailure = {
            onError(it.message ?: "BelvaLin could not connect to ${selectedProvider.value.displayName}.")
            connecting.value = false
        },
    )
}

/** Connects an IPTV account from a phone pairing payload. */
internal suspend fun iptvLoginFromPairing(
    payload: BelvaLinPairingPayload,
    onConnected: (XtreamSession) -> Unit,
): Result<String> {
    // Normalising happens before the blank check, so a URL made only of spaces and slashes, such
    // as " / ", becomes "" and is rejected.
    val serverUrl = payload.serverUrl.trim().trimEnd('/')
    val username = payload.username.trim()
    val password = payload.password
    if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) {
        return Result.failure(IllegalArgumentException("Server URL, username and password are required."))
    }

    // The session gets only four positional arguments, so its remaining properties take their
    // constructor defaults and no managed provider is recorded.
    return XtreamClient.authenticate(serverUrl, username, password).fold(
        onSuccess = { account ->
            onConnected(XtreamSession(serverUrl, username, password, account))
            Result.success("IPTV account connected")
        },
        onFailure = { throwable ->
            Result.failure(throwable)
        },
    )
}

/** Connects a Jellyfin or Emby server from a phone pairing payload. */
internal suspend fun mediaServerLoginFromPairing(
    payload: BelvaLinPairingPayload,
    deviceId: String,
    onConnected: (MediaServerSession) -> Unit,
): Result<String> {
    // Lowercasing lets "Jellyfin" or "EMBY" match; a missing value or any other name, such as
    // "plex", gives null.
    val provider = when (payload.mediaServerProvider?.lowercase()) {
        "jellyfin" -> MediaServerProviderType.JELLYFIN
        "emby" -> MediaServerProviderType.EMBY
        else -> null
    }
    if (provider == null) {
        return Result.failure(IllegalArgumentException("Choose Jellyfin or Emby on your phone. Plex uses Plex account linking on the TV."))
    }
    // These checks use the untrimmed values, and the password may be empty here, unlike IPTV
    // pairing.
    if (payload.serverUrl.isBlank() || payload.username.isBlank()) {
        return Result.failure(IllegalArgumentException("Server address and username are required."))
    }

    // Only the URL and username are trimmed; a trailing slash on the URL is kept.
    return MediaServerClient.authenticate(
        serverUrl = payload.serverUrl.trim(),
        username = payload.username.trim(),
        password = payload.password,
        deviceId = deviceId,
        provider = provider,
    ).fold(
        onSuccess = { session ->
            onConnected(session)
            Result.success("${session.provider.displayName} connected")
        },
        onFailure = { throwable ->
            Result.failure(throwable)
        },
    )
}

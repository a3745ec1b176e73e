/*
 * Signs in to a media server with the values currently held in the server, username, password and
 * provider states. On success it saves the session to the store, hands it to the caller and resets
 * the form. On failure it shows an error. Both outcomes set mediaServerConnecting to false.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.MediaServerSession

internal suspend fun authenticateMediaServer(
    deviceId: String,
    serverState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    providerState: MutableState<MediaServerProviderType>,
    store: MediaServerCredentialStore,
    onMediaServerSessionChanged: (MediaServerSession?) -> Unit,
    mediaServerConnecting: MutableState<Boolean>,
    editMode: MutableState<AccountEditMode>,
    feedbackMessage: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    // authenticate returns a Result, so onSuccess and onFailure run exclusively: exactly one
    // branch executes.
    MediaServerClient.authenticate(
        serverUrl = serverState.value,
        username = usernameState.value,
        password = passwordState.value,
        deviceId = deviceId,
        provider = providerState.value,
    ).onSuccess { session ->
        store.saveSession(session)
        onMediaServerSessionChanged(session)
        mediaServerConnecting.value = false
        // The password is cleared only after a successful sign-in; on failure it stays filled so
        // the user can retry.
        passwordState.value = ""
        editMode.value = AccountEditMode.NONE
        feedbackMessage.value = "${session.provider.displayName} connected"
    }.onFailure { error ->
        errorState.value = error.message ?: "BelvaLin could not connect to Media Server."
        mediaServerConnecting.value = false
    }
}

/*
 * Asks PlexAuthClient for a session on the chosen server and writes the outcome into the caller's
 * Compose state holders. Either outcome clears serverBusy, selectingServerId and statusMessage;
 * success then hands the session to onConnected, while failure sets errorMessage instead.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.PlexAuthClient
import uk.co.belvalin.data.iptv.PlexServerOption

internal suspend fun connectToServer(
    accountToken: String,
    plexClientIdentifier: String,
    server: PlexServerOption,
    onConnected: (MediaServerSession) -> Unit,
    serverBusy: MutableState<Boolean>,
    selectingServerId: MutableState<String?>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>
) {
    PlexAuthClient.createSessionForServer(accountToken, plexClientIdentifier, server)
        .onSuccess { session ->
            serverBusy.value = false
            selectingServerId.value = null
            statusMessage.value = null
            // The picker state is already reset when the callback runs.
            onConnected(session)
        }
        .onFailure { cause ->
            serverBusy.value = false
            selectingServerId.value = null
            statusMessage.value = null
            // When the failure has no message, the fallback names the server.
            errorMessage.value = cause.message ?: "BelvaLin could not connect to ${server.name}."
        }
}

/*
 * Fetches the Plex Media Servers for the account token and updates the caller's picker state.
 * Either outcome clears serverBusy and statusMessage. An empty list is reported as an error, so
 * the picker opens only when at least one server comes back.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.PlexAuthClient
import uk.co.belvalin.data.iptv.PlexServerOption

internal suspend fun discoverPlexServers(
    accountToken: String,
    plexClientIdentifier: String,
    serverBusy: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    serverOptions: MutableState<List<PlexServerOption>>,
    showServerPicker: MutableState<Boolean>
) {
    PlexAuthClient.discoverServers(accountToken, plexClientIdentifier)
        .onSuccess { servers ->
            serverBusy.value = false
            statusMessage.value = null
            // With an empty list, serverOptions keeps its earlier value and the picker is not
            // shown.
            if (servers.isEmpty()) {
                errorMessage.value = "No Plex Media Server is currently available on this Plex account."
            } else {
                serverOptions.value = servers
                showServerPicker.value = true
            }
        }
        .onFailure { cause ->
            serverBusy.value = false
            statusMessage.value = null
            // The fixed text is used only when the cause has no message.
            errorMessage.value = cause.message ?: "BelvaLin could not discover your Plex Media Servers."
        }
}

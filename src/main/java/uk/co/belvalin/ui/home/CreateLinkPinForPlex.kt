/*
 * Requests a Plex link PIN and records it in the caller's state. Success stores the pin and shows
 * a waiting status while leaving linking true. Failure clears linking and the status and sets an
 * error message.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.PlexAuthClient
import uk.co.belvalin.data.iptv.PlexLinkPin

internal suspend fun createLinkPinForPlex(
    plexClientIdentifier: String,
    pin: MutableState<PlexLinkPin?>,
    statusMessage: MutableState<String?>,
    linking: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    PlexAuthClient.createLinkPin(plexClientIdentifier)
        .onSuccess { newPin ->
            pin.value = newPin
            // linking is left unchanged here, so the link flow stays active.
            statusMessage.value = "Waiting for Plex account link…"
        }
        .onFailure { cause ->
            linking.value = false
            statusMessage.value = null
            errorMessage.value = cause.message ?: "BelvaLin could not create a Plex link code."
        }
}

package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.pairing.BelvaLinPairingTarget

@Composable
private fun MediaServerPairingContent(
    clientId: String,
    store: MediaServerCredentialStore,
    onConnected: (MediaServerSession) -> Unit,
    messageState: MutableState<String>,
    editModeState: MutableState<AccountEditMode>,
) {
    // The pairing token is redeemed through the store, and the resulting session is passed on.
    val onPaired: suspend (String) -> Unit = remember(clientId, store, onConnected) {
        { token ->
            onConnected(store.redeemPairing(clientId, token))
        }
    }
    // Any pairing message replaces the shown message and leaves edit mode.
    val onMessage: (String) -> Unit = remember {
        { message ->
            messageState.value = message
            editModeState.value = AccountEditMode.NONE
        }
    }
    BelvaLinInlinePairingPanel(BelvaLinPairingTarget.MEDIA_SERVER, onPaired, onMessage)
}

@Composable
private fun MediaServerLoginContent(
    session: MediaServerSession?,
    clientId: String,
    scope: CoroutineScope,
    store: MediaServerCredentialStore,
    onConnected: (MediaServerSession) -> Unit,
    providerState: MutableState<MediaServerProviderType>,
    connectingState: MutableState<Boolean>,
    serverAddressState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    plexCodeState: MutableState<String?>,
    plexUrlState: MutableState<String?>,
    hideServerAddressState: MutableState<Boolean>,
) {
    Text(
        text = "Provider",
        color = secondaryText,
        fontSize = 9.sp,
        fontWeight = FontWeight.Medium,
    )
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // The Jellyfin and Emby buttons stay enabled during a connection only while Plex is
        // selected, so the Plex link flow can be left mid-way.
        MediaServerProviderChoiceButton(
            "Jellyfin",
            providerState.value == MediaServerProviderType.JELLYFIN,
            providerState.value == MediaServerProviderType.PLEX || !connectingState.value,
            remember(session) {
                {
                    // The click is ignored while a connection is in progress, even though the
                    // button stays enabled whenever Plex is selected.
                    if (!connectingState.value) {
                        providerState.value = MediaServerProviderType.JELLYFIN
                        // Saved address and username are prefilled only when the current session
                        // is for this same provider. The password is always cleared.
                        val existing = session?.takeIf { it.provider == MediaServerProviderType.JELLYFIN }
                        serverAddressState.value = existing?.serverUrl.orEmpty()
                        usernameState.value = existing?.username.orEmpty()
                        passwordState.value = ""
                        errorState.value = null
                    }
                }
            },
        )
        MediaServerProviderChoiceButton(
            "Emby",
            providerState.value == MediaServerProviderType.EMBY,
            providerState.value == MediaServerProviderType.PLEX || !connectingState.value,
            remember(session) {
                {
                    if (!connectingState.value) {
                        providerState.value = MediaServerProviderType.EMBY
                        val existing = session?.takeIf { it.provider == MediaServerProviderType.EMBY }
                        serverAddressState.value = existing?.serverUrl.orEmpty()
                        usernameState.value = existing?.username.orEmpty()
                        passwordState.value = ""
                        errorState.value = null
                    }
                }
            },
        )
        MediaServerProviderChoiceButton(
            "Plex",
            providerState.value == MediaServerProviderType.PLEX,
            providerState.value == MediaServerProviderType.PLEX || !connectingState.value,
            remember {
                {
                    // This click has no connecting guard, so switching to Plex always resets the
                    // form.
                    providerState.value = MediaServerProviderType.PLEX
                    serverAddressState.value = ""
                    usernameState.value = ""
                    passwordState.value = ""
                    errorState.value = null
                }
            },
        )
    }
    Spacer(Modifier.height(10.dp))
    if (providerState.value == MediaServerProviderType.PLEX) {
        // Plex links through its own flow instead of the address/username/password form.
        PlexLinkContent(
            clientId,
            if (session != null && session.provider == MediaServerProviderType.PLEX) session else null,
            true,
            remember(scope, store, onConnected) {
                { linked: MediaServerSession ->
                    scope.launch {
                        // The linked session is saved before the local state is reset and the
                        // caller is notified.
                        store.save(linked)
                        connectingState.value = false
                        plexCodeState.value = null
                        plexUrlState.value = null
                        onConnected(linked)
                    }
                    // Returns Unit rather than the launched Job, to match the callback's type.
                    Unit
                }
            },
            remember { { connecting: Boolean -> connectingState.value = connecting } },
        )
    } else {
        if (!hideServerAddressState.value) {
            TvLoginTextField(
                serverAddressState.value,
                remember { { value: String -> serverAddressState.value = value } },
                "Server address",
            )
            Spacer(Modifier.height(8.dp))
        }
        TvLoginTextField(
            usernameState.value,
            remember { { value: String -> usernameState.value = value } },
            "Username",
        )
        Spacer(Modifier.height(8.dp))
        TvLoginTextField(
            passwordState.value,
            remember { { value: String -> passwordState.value = value } },
            "Password",
            true,
            true,
        )
        // Errors are shown only in the address/username/password form, not in the Plex flow.
        errorState.value?.let { error ->
            Spacer(Modifier.height(9.dp))
            Text(
                text = error,
                color = BelvaLinThemedColor(0xFFE598A0),
                fontSize = 10.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Needs a non-blank address and username but allows an empty password. When the address
        // field is hidden, the address must already be in its state.
        SettingsActionButton(
            if (connectingState.value) "Connecting\u2026" else "Connect",
            !connectingState.value &&
                serverAddressState.value.isNotBlank() &&
                usernameState.value.isNotBlank(),
            connectingState.value,
            remember(scope, clientId, store, onConnected) {
                {
                    // Connecting is set before the coroutine starts, so the button is disabled at
                    // once and a second tap can't start another sign-in.
                    connectingState.value = true
                    errorState.value = null
                    scope.launch {
                        runCatching {
                            // The address and username are trimmed, but the password is sent
                            // exactly as typed.
                            store.signIn(
                                providerState.value,
                                serverAddressState.value.trim(),
                                usernameState.value.trim(),
                                passwordState.value,
                                clientId,
                            )
                        }.onSuccess { connected ->
                            plexCodeState.value = null
                            plexUrlState.value = null
                            onConnected(connected)
                        }.onFailure { failure ->
                            errorState.value = failure.message ?: "Unable to connect."
                        }
                        // Reached after both success and failure. On success it runs after
                        // onConnected has already been called.
                        connectingState.value = false
                    }
                    Unit
                }
            },
        )
    }
}

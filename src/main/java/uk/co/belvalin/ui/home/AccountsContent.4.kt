package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.deployment.BelvaLinIptvProvider

private fun onJellyfinSelected(
    currentSession: MediaServerSession?,
    setServerUrl: (String) -> Unit,
    setUsername: (String) -> Unit,
    setPassword: (String) -> Unit,
    setSaving: (Boolean) -> Unit,
    setProvider: (MediaServerProviderType) -> Unit,
    setError: (String?) -> Unit,
) {
    // Entered details are kept when the connected provider is selected again.
    if (currentSession?.provider != MediaServerProviderType.JELLYFIN) {
        setServerUrl("")
        setUsername("")
        setPassword("")
    }
    // The saving flag and error are reset on every switch, including re-selecting the current
    // provider.
    setSaving(false)
    setProvider(MediaServerProviderType.JELLYFIN)
    setError(null)
}

private fun onEmbySelected(
    currentSession: MediaServerSession?,
    setServerUrl: (String) -> Unit,
    setUsername: (String) -> Unit,
    setPassword: (String) -> Unit,
    setSaving: (Boolean) -> Unit,
    setProvider: (MediaServerProviderType) -> Unit,
    setError: (String?) -> Unit,
) {
    // As with Jellyfin, entered details are kept only when Emby is the connected provider; any
    // other session, or none, clears the fields.
    if (currentSession?.provider != MediaServerProviderType.EMBY) {
        setServerUrl("")
        setUsername("")
        setPassword("")
    }
    setSaving(false)
    setProvider(MediaServerProviderType.EMBY)
    setError(null)
}

private fun onPlexSelected(
    setProvider: (MediaServerProviderType) -> Unit,
    setServerUrl: (String) -> Unit,
    setUsername: (String) -> Unit,
    setPassword: (String) -> Unit,
    setError: (String?) -> Unit,
) {
    // Unlike Jellyfin and Emby, Plex always clears the URL, username and password, even when Plex
    // is the connected session.
    setProvider(MediaServerProviderType.PLEX)
    setServerUrl("")
    setUsername("")
    setPassword("")
    setError(null)
}

private fun onSavingToggled(setSaving: (Boolean) -> Unit, value: Boolean) {
    setSaving(value)
}

private fun connectWithSession(
    scope: CoroutineScope,
    mediaServerCredentialStore: MediaServerCredentialStore,
    onMediaServerConnected: (MediaServerSession) -> Unit,
    setSaving: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setStatusMessage: (String) -> Unit,
    session: MediaServerSession,
) {
    // This launches without waiting, so the caller returns before the session is stored or
    // onMediaServerConnected runs.
    scope.launch {
        connectMediaServerSession(
            store = mediaServerCredentialStore,
            session = session,
            onMediaServerConnected = onMediaServerConnected,
            setSaving = setSaving,
            setError = setError,
            setStatusMessage = setStatusMessage,
        )
    }
}

private fun onServerUrlChanged(
    setServerUrl: (String) -> Unit,
    value: String,
) {
    setServerUrl(value)
}

private fun onUsernameChanged(
    setUsername: (String) -> Unit,
    value: String,
) {
    setUsername(value)
}

private fun onPasswordChanged(
    setPassword: (String) -> Unit,
    value: String,
) {
    setPassword(value)
}

private fun onConnectClicked(
    scope: CoroutineScope,
    saving: Boolean,
    setSaving: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    deviceName: String,
    serverUrl: String,
    username: String,
    password: String,
    provider: MediaServerProviderType,
    mediaServerCredentialStore: MediaServerCredentialStore,
    onMediaServerConnected: (MediaServerSession) -> Unit,
    currentSession: MediaServerSession?,
    setStatusMessage: (String) -> Unit,
) {
    // Ignore repeated taps while a connection attempt is running.
    if (saving) return

    // The flag is raised before the coroutine starts, so once the UI sees it, the guard above
    // rejects further taps while saveAccount runs.
    setSaving(true)
    // A message from an earlier attempt is cleared so it does not show while the new attempt is
    // running.
    setError(null)

    // This returns at once; the save runs in scope and is cancelled with it, and setSaving and
    // setError are passed in so it can report its outcome.
    scope.launch {
        saveAccount(
            deviceName = deviceName,
            serverUrl = serverUrl,
            username = username,
            password = password,
            provider = provider,
            mediaServerCredentialStore = mediaServerCredentialStore,
            onMediaServerConnected = onMediaServerConnected,
            setSaving = setSaving,
            currentSession = currentSession,
            setStatusMessage = setStatusMessage,
            setError = setError,
        )
    }
}

/**
 * Lays out the Sources page with an IPTV card and a media server card, driven entirely by the
 * passed state and callbacks.
 */
@Composable
private fun AccountsOverviewFocusContent(
    currentIptvSession: XtreamSession?,
    savedIptvAccounts: List<StoredXtreamCredentials>,
    activeIptvAccountId: String?,
    switchingIptvAccountId: String?,
    iptvAccountActionError: String?,
    currentMediaServerSession: MediaServerSession?,
    managedIptvProviders: List<BelvaLinIptvProvider>,
    panelIptv: Boolean,
    hideIptvServer: Boolean,
    hideMediaServerAddress: Boolean,
    onAddIptvAccount: () -> Unit,
    onConnectIptvProvider: (BelvaLinIptvProvider, StoredXtreamCredentials) -> Unit,
    onEditIptvAccount: (StoredXtreamCredentials) -> Unit,
    onUseIptvAccount: (StoredXtreamCredentials) -> Unit,
    onRemoveIptvProvider: (StoredXtreamCredentials) -> Unit,
    onEditMediaServerAccount: () -> Unit,
    onSignOutMediaServer: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        BelvaLinPageIntro(
            title = "Sources",
            subtitle = "Manage the services connected to this device.",
        )
        Spacer(modifier = Modifier.height(20.dp))
        // weight(1f) gives this box the height left after the intro and spacer, and the box passes
        // its constraints scope to accountsOverviewFitContent.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            BelvaLinFitContent(
                modifier = Modifier.fillMaxSize(),
            ) {
                accountsOverviewFitContent(
                    scope = this@BoxWithConstraints,
                    sources = {
                        if (panelIptv) {
                            ManagedIptvProvidersCard(
                                providers = managedIptvProviders,
                                accounts = savedIptvAccounts,
                                activeSession = currentIptvSession,
                                activeAccountId = activeIptvAccountId,
                                switchingAccountId = switchingIptvAccountId,
                                actionError = iptvAccountActionError,
                                onConnect = onConnectIptvProvider,
                                onUse = onUseIptvAccount,
                                onRemove = onRemoveIptvProvider,
                            )
                        } else {
                            // Signing out here calls the same onRemoveIptvProvider callback as
                            // removing a managed provider.
                            IptvAccountsCard(
                                activeSession = currentIptvSession,
                                accounts = savedIptvAccounts,
                                activeAccountId = activeIptvAccountId,
                                switchingAccountId = switchingIptvAccountId,
                                actionError = iptvAccountActionError,
                                hideAddress = hideIptvServer,
                                onAdd = onAddIptvAccount,
                                onEdit = onEditIptvAccount,
                                onUse = onUseIptvAccount,
                                onSignOut = onRemoveIptvProvider,
                            )
                        }
                    },
                    server = {
                        AccountCard(
                            title = "Media Server",
                            connected = currentMediaServerSession != null,
                            details = buildMediaServerDetails(currentMediaServerSession, hideMediaServerAddress),
                            actionLabel = if (currentMediaServerSession != null) "Change server" else "Connect",
                            onAction = onEditMediaServerAccount,
                            onSignOut = if (currentMediaServerSession != null) onSignOutMediaServer else null,
                        )
                    },
                )
            }
        }
    }
}

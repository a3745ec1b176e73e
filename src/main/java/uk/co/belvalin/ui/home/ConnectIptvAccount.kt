/*
 * Connects an Xtream IPTV account from login fields held in Compose state, then updates that
 * shared state to match the outcome. `XtreamClient.authenticate` runs first. Success builds an
 * `XtreamSession`, saves the credentials through the store, reloads the saved-account list, hands
 * the session to the callback and resets the form. Failure only sets `iptvError`. Both branches
 * set `iptvConnecting` back to false.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamClient
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.deployment.BelvaLinIptvProvider

/**
 * When `panelIptv` is true, provider id and name come from `selectedManagedProviderId` and
 * `managedIptvProviders`; otherwise both are stored as null.
 */
internal suspend fun connectIptvAccount(
    iptvServer: MutableState<String>,
    iptvUsername: MutableState<String>,
    iptvPassword: MutableState<String>,
    panelIptv: Boolean,
    xtreamCredentialStore: XtreamCredentialStore,
    onIptvSessionChanged: (XtreamSession?) -> Unit,
    selectedManagedProviderId: MutableState<String?>,
    managedIptvProviders: MutableState<List<BelvaLinIptvProvider>>,
    iptvAccountName: MutableState<String>,
    iptvEditingAccountId: MutableState<String?>,
    savedIptvAccounts: MutableState<List<StoredXtreamCredentials>>,
    activeIptvAccountId: MutableState<String?>,
    iptvConnecting: MutableState<Boolean>,
    editMode: MutableState<AccountEditMode>,
    feedbackMessage: MutableState<String?>,
    iptvError: MutableState<String?>,
) {
    val client = XtreamClient
    // Server and username are trimmed but the password is sent exactly as typed, so spaces inside
    // it still count.
    val authResult = client.authenticate(
        serverUrl = iptvServer.value.trim(),
        username = iptvUsername.value.trim(),
        password = iptvPassword.value,
    )
    // On success the credentials are saved before `refreshSavedIptvAccounts` reloads the list, so
    // the list includes them. `wasEditing` is read before `iptvEditingAccountId` is cleared, so it
    // still chooses between "updated" and "added".
    authResult.fold(
        onSuccess = { account ->
            val session = XtreamSession(
                serverUrl = iptvServer.value.trim().trimEnd('/'),
                username = iptvUsername.value.trim(),
                password = iptvPassword.value,
                account = account,
                managedProviderId = if (panelIptv) selectedManagedProviderId.value else null,
                managedProviderName = if (panelIptv) {
                    // The provider name is looked up by the selected id; if no provider matches or
                    // nothing is selected, the name is null.
                    managedIptvProviders.value.firstOrNull { it.id == selectedManagedProviderId.value }?.name
                } else {
                    // Manual accounts carry no managed provider name in the session.
                    null
                },
            )
            xtreamCredentialStore.saveCredentials(
                serverUrl = session.serverUrl,
                username = session.username,
                password = session.password,
                displayName = if (panelIptv) {
                    // Panel accounts use the provider's name as their display name. Manual
                    // accounts use the typed name, and a blank one such as "  " becomes null.
                    managedIptvProviders.value.firstOrNull { it.id == selectedManagedProviderId.value }?.name
                } else iptvAccountName.value.trim().ifBlank { null },
                managedProviderId = if (panelIptv) selectedManagedProviderId.value else null,
                managedProviderName = if (panelIptv) {
                    managedIptvProviders.value.firstOrNull { it.id == selectedManagedProviderId.value }?.name
                } else null,
                accountId = iptvEditingAccountId.value,
                markUsed = true,
            )
            refreshSavedIptvAccounts(xtreamCredentialStore, savedIptvAccounts, activeIptvAccountId)
            onIptvSessionChanged(session)
            iptvConnecting.value = false
            iptvPassword.value = ""
            iptvAccountName.value = ""
            val wasEditing = iptvEditingAccountId.value != null
            iptvEditingAccountId.value = null
            editMode.value = AccountEditMode.NONE
            feedbackMessage.value = if (wasEditing) "IPTV account updated" else "IPTV account added"
        },
        onFailure = { error ->
            iptvError.value = error.message ?: "BelvaLin could not connect to the IPTV account."
            iptvConnecting.value = false
        },
    )
}

package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamClient
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.deployment.BelvaLinDeployment
import uk.co.belvalin.deployment.BelvaLinIptvProvider

// State readers and writers used by the accounts screen, and the routines that reload
// saved IPTV accounts and activate one of them.
fun getSavedAccounts(state: MutableState<List<StoredXtreamCredentials>>): List<StoredXtreamCredentials> = state.value

fun getSelectedName(state: MutableState<String?>): String? = state.value

fun getSelectedServerUrl(state: MutableState<String>): String = state.value

private fun getConnectingAccountId(state: MutableState<String?>): String? = state.value

private fun getErrorMessage(state: MutableState<String?>): String? = state.value

private fun getEditMode(state: MutableState<AccountEditMode>): AccountEditMode = state.value

private fun getDraftName(state: MutableState<String>): String = state.value

fun getDraftServerUrl(state: MutableState<String>): String = state.value

fun getDraftUsername(state: MutableState<String>): String = state.value

fun getProviders(state: MutableState<List<BelvaLinIptvProvider>>): List<BelvaLinIptvProvider> = state.value

fun getDraftPassword(state: MutableState<String>): String = state.value

fun getDraftProviderId(state: MutableState<String>): String = state.value

fun getDraftProviderName(state: MutableState<String>): String = state.value

private fun getBusy(state: MutableState<Boolean>): Boolean = state.value

fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStatusText(state: MutableState<String?>): String? = state.value

fun getProviderType(state: MutableState<MediaServerProviderType?>): MediaServerProviderType? = state.value

fun getProviderError(state: MutableState<String?>): String? = state.value

private fun getDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDeleteConfirmVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteConfirmVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getSearchText(state: MutableState<String>): String = state.value

fun getFilterText(state: MutableState<String>): String = state.value

private fun getPasswordVisible(state: MutableState<Boolean>): Boolean = state.value

fun setPasswordVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFooterText(state: MutableState<String>): String = state.value

// Reloads the saved accounts; without a stored active id, the first saved account is used.
suspend fun refreshSavedIptvAccounts(
    store: XtreamCredentialStore,
    savedAccounts: MutableState<List<StoredXtreamCredentials>>,
    activeAccountId: MutableState<String?>
) {
    setSavedAccounts(savedAccounts, store.loadAllCredentials())
    // If the store has no active id and the list is empty, the preferred id is null.
    val preferredAccountId = store.loadActiveAccountId() ?: getSavedAccounts(savedAccounts).firstOrNull()?.id
    setDefaultAccountId(activeAccountId, preferredAccountId)
}

suspend fun activateSavedIptvAccount(
    context: Context,
    preferSecureIptvProvider: Boolean,
    store: XtreamCredentialStore,
    onSession: (XtreamSession) -> Unit,
    connectingAccountId: MutableState<String?>,
    errorMessage: MutableState<String?>,
    savedAccounts: MutableState<List<StoredXtreamCredentials>>,
    activeAccountId: MutableState<String?>,
    selectedAccountId: MutableState<String?>,
    credentials: StoredXtreamCredentials,
    username: String
): Boolean {
    // Only one activation may run at a time: while another account is connecting, this returns
    // false without touching any state.
    if (getConnectingAccountId(connectingAccountId) != null) return false
    // Set before the first suspension point, so a second tap during server resolution or login
    // already sees the guard.
    setConnectingAccountId(connectingAccountId, credentials.id)
    setErrorMessage(errorMessage, null)

    val resolution = BelvaLinDeployment.resolveXtreamServer(
        context = context.applicationContext,
        enteredServer = credentials.serverUrl,
        preferredManagedProviderId = credentials.managedProviderId,
        allowPublicFallback = preferSecureIptvProvider
    )
    // A null or blank resolved server falls back to the server stored with the account.
    val server = resolution.serverUrl?.takeIf(String::isNotBlank) ?: credentials.serverUrl
    val login = XtreamClient.authenticate(server, credentials.username, credentials.password)
    if (login.isFailure) {
        // Cleared on failure as well, so the user can retry; otherwise every later activation
        // would return false.
        setConnectingAccountId(connectingAccountId, null)
        // The resolution error wins over the login exception, and fixed text is shown only when
        // neither has a message.
        setErrorMessage(
            errorMessage,
            resolution.errorMessage
                ?: login.exceptionOrNull()?.message
                ?: "BelvaLin could not connect to that IPTV account."
        )
        return false
    }

    val user = login.getOrThrow()
    // Reuses the account's id; resolved provider fields replace the stored ones only when they are
    // non-null.
    val saved = store.saveCredentials(
        serverUrl = server,
        username = credentials.username,
        password = credentials.password,
        displayName = credentials.displayName,
        managedProviderId = resolution.managedProviderId ?: credentials.managedProviderId,
        managedProviderName = resolution.managedProviderName ?: credentials.managedProviderName,
        id = credentials.id,
        replaceDevice = true
    )
    // The session is built from what the store returned rather than from the inputs.
    onSession(
        XtreamSession(
            serverUrl = saved.serverUrl,
            username = saved.username,
            password = saved.password,
            user = user,
            managedProviderId = saved.managedProviderId,
            managedProviderName = saved.managedProviderName
        )
    )
    refreshSavedIptvAccounts(store, savedAccounts, activeAccountId)
    // The guard is released only after the store save and the list refresh, so no other activation
    // can start while the saved list is being rewritten.
    setConnectingAccountId(connectingAccountId, null)
    setActiveAccountId(selectedAccountId, username)
    return true
}

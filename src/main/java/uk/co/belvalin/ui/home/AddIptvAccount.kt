/*
 * Checks a pairing payload, authenticates it with the Xtream server and only then stores the
 * credentials and publishes a session. Any validation or authentication failure returns
 * Result.failure before the store is touched. A stored account with the same normalised URL and
 * username is reused, which switches the message from added to updated.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamClient
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.pairing.BelvaLinPairingPayload

internal suspend fun addIptvAccount(
    payload: BelvaLinPairingPayload,
    store: XtreamCredentialStore,
    onIptvSessionChanged: (XtreamSession?) -> Unit,
    savedIptvAccounts: MutableState<List<StoredXtreamCredentials>>,
    activeIptvAccountId: MutableState<String?>
): Result<String> {
    val serverUrl = payload.serverUrl.trim().trimEnd('/')
    val username = payload.username.trim()
    val password = payload.password
    if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) {
        return Result.failure(IllegalArgumentException("Server URL, username and password are required."))
    }

    val authResult = XtreamClient.authenticate(
        serverUrl = serverUrl,
        username = username,
        password = password
    )
    if (authResult.isFailure) {
        return Result.failure(
            authResult.exceptionOrNull() ?: IllegalStateException("BelvaLin could not connect to the IPTV account.")
        )
    }

    val existingAccount = savedIptvAccounts.value.firstOrNull {
        it.serverUrl.trim().trimEnd('/').equals(serverUrl, ignoreCase = true) &&
            it.username.equals(username, ignoreCase = true)
    }
    // existingAccount's id is passed as accountId, or null when no saved account matched.
    val storedAccount = store.saveCredentials(
        serverUrl = serverUrl,
        username = username,
        password = password,
        displayName = payload.displayName,
        accountId = existingAccount?.id,
        markUsed = true
    )
    // The session takes its login fields from the saved record and its account data from the
    // successful authentication.
    val session = XtreamSession(
        serverUrl = storedAccount.serverUrl,
        username = storedAccount.username,
        password = storedAccount.password,
        account = authResult.getOrThrow()
    )

    refreshSavedIptvAccounts(store, savedIptvAccounts, activeIptvAccountId)
    onIptvSessionChanged(session)
    return Result.success(if (existingAccount == null) "IPTV account added" else "IPTV account updated")
}

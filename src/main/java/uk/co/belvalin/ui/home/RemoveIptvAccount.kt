/*
 * Deletes a saved IPTV account. If it is the active account, another saved account is made active
 * first, and the whole removal stops if that switch fails. After deleting, the account list is
 * refreshed from the store. The session is cleared only when the active account was removed and no
 * accounts remain.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession

internal suspend fun removeIptvAccount(
    saved: StoredXtreamCredentials,
    panelIptv: Boolean,
    xtreamCredentialStore: XtreamCredentialStore,
    onIptvSessionChanged: (XtreamSession?) -> Unit,
    activeIptvAccountId: MutableState<String?>,
    savedIptvAccounts: MutableState<List<StoredXtreamCredentials>>,
    context: Context,
    iptvSwitchingAccountId: MutableState<String?>,
    iptvAccountActionError: MutableState<String?>,
    feedbackMessage: MutableState<String?>,
) {
    // The active account is checked before any state changes, because the switch and the refresh
    // below both rewrite activeIptvAccountId.
    val removingActiveAccount = saved.id == activeIptvAccountId.value
    if (removingActiveAccount) {
        // Move to another saved account first; abort the removal if that switch fails.
        val fallback = savedIptvAccounts.value.firstOrNull { it.id != saved.id }
        // When no other account exists, the code skips the switch and goes straight to deletion.
        if (fallback != null) {
            val message = "Switched to ${iptvAccountLabel(fallback, panelIptv)}"
            // A false result returns before removeCredentials runs, so a failed switch leaves the
            // account stored and still listed.
            if (!activateSavedIptvAccount(
                    context = context,
                    panelIptv = panelIptv,
                    xtreamCredentialStore = xtreamCredentialStore,
                    onIptvSessionChanged = onIptvSessionChanged,
                    iptvSwitchingAccountId = iptvSwitchingAccountId,
                    iptvAccountActionError = iptvAccountActionError,
                    savedIptvAccounts = savedIptvAccounts,
                    activeIptvAccountId = activeIptvAccountId,
                    feedbackMessage = feedbackMessage,
                    saved = fallback,
                    successMessage = message,
                )
            ) {
                return
            }
        }
    }

    xtreamCredentialStore.removeCredentials(saved.id)
    refreshSavedIptvAccounts(xtreamCredentialStore, savedIptvAccounts, activeIptvAccountId)
    // With [A, B] and A active, B is activated first and the list still holds B afterwards, so the
    // session is kept.
    if (removingActiveAccount && savedIptvAccounts.value.isEmpty()) {
        onIptvSessionChanged(null)
    }
    feedbackMessage.value = "IPTV account removed"
}

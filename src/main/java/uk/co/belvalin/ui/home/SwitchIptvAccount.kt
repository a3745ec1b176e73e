/*
 * Switches to a saved IPTV account by handing every state and callback to
 * activateSavedIptvAccount. The success message uses the account's label from iptvAccountLabel,
 * which depends on panelIptv.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession

internal suspend fun switchIptvAccount(
    saved: StoredXtreamCredentials,
    panelIptv: Boolean,
    context: Context,
    xtreamCredentialStore: XtreamCredentialStore,
    onIptvSessionChanged: (XtreamSession?) -> Unit,
    iptvSwitchingAccountId: MutableState<String?>,
    iptvAccountActionError: MutableState<String?>,
    savedIptvAccounts: MutableState<List<StoredXtreamCredentials>>,
    activeIptvAccountId: MutableState<String?>,
    feedbackMessage: MutableState<String?>,
) {
    // The Boolean result is discarded here. In removeIptvAccount, a false result from the same
    // call aborts the removal.
    activateSavedIptvAccount(
        context = context,
        panelIptv = panelIptv,
        xtreamCredentialStore = xtreamCredentialStore,
        onIptvSessionChanged = onIptvSessionChanged,
        iptvSwitchingAccountId = iptvSwitchingAccountId,
        iptvAccountActionError = iptvAccountActionError,
        savedIptvAccounts = savedIptvAccounts,
        activeIptvAccountId = activeIptvAccountId,
        feedbackMessage = feedbackMessage,
        saved = saved,
        successMessage = "Switched to ${iptvAccountLabel(saved, panelIptv)}",
    )
}

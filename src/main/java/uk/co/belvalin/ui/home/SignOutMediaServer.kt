package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerSession

/**
 * Clears the stored media-server session, reports a null session to the caller, then sets
 * feedbackMessage to a confirmation text.
 */
internal suspend fun signOutMediaServer(
    store: MediaServerCredentialStore,
    onMediaServerSessionChanged: (MediaServerSession?) -> Unit,
    feedbackMessage: MutableState<String?>
) {
    store.clearSession()
    onMediaServerSessionChanged(null)
    feedbackMessage.value = "Media Server signed out"
}

/*
 * Saves an already-obtained media server session and applies the same UI updates as a successful
 * authenticateMediaServer, but it leaves the password state untouched and always reports "Plex
 * connected".
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerSession

internal suspend fun saveMediaServerSession(
    store: MediaServerCredentialStore,
    session: MediaServerSession,
    onMediaServerSessionChanged: (MediaServerSession?) -> Unit,
    mediaServerConnecting: MutableState<Boolean>,
    editMode: MutableState<AccountEditMode>,
    feedbackMessage: MutableState<String?>,
) {
    store.saveSession(session)
    onMediaServerSessionChanged(session)
    mediaServerConnecting.value = false
    editMode.value = AccountEditMode.NONE
    feedbackMessage.value = "Plex connected"
}

package uk.co.belvalin.ui.home

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports the OpenVPN profile at uri into the given UI states, showing progress through busy; read
 * failures are reported through feedback instead of thrown.
 */
suspend fun importVpnProfile(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    feedback: MutableState<String>,
    importedConfig: MutableState<String>,
    importedSource: MutableState<String>,
    profileName: MutableState<String>
) {
    setBusy(busy, true)
    runCatching {
        withContext(Dispatchers.IO) {
            // File reading runs on the IO dispatcher; results return to the caller's context.
            readOpenVpnProfile(context, uri)
        }
    }.onSuccess { (contents, displayName) ->
        applyImportedProfile(
            feedback = feedback,
            importedConfig = importedConfig,
            importedSource = importedSource,
            profileName = profileName,
            contents = contents,
            displayName = displayName,
            suggestedProfileName = displayName.substringAfterLast('/').substringBeforeLast('.')
        )
    }.onFailure { error ->
        setFeedback(feedback, error.message ?: "Unable to read the selected OpenVPN profile.")
    }
    // Runs after both success and failure; cancellation skips it, leaving busy true.
    setBusy(busy, false)
}

package uk.co.belvalin.ui.home

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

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
    busy.value = true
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
            config = contents,
            source = displayName,
            defaultName = displayName.substringAfterLast('/').substringBeforeLast('.')
        )
    }.onFailure { error ->
        feedback.value = error.message ?: "Unable to read the selected OpenVPN profile."
    }
    // Runs after both success and failure; cancellation skips it, leaving busy true.
    busy.value = false
}

/**
 * Reads the chosen file's text and its display name (the file name the picker shows, or the last
 * path segment when the provider gives none).
 */
private fun readOpenVpnProfile(context: Context, uri: Uri): Pair<String, String> {
    val resolver = context.contentResolver
    val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: uri.lastPathSegment
        ?: "OpenVPN profile"
    val contents = resolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
        ?: throw IOException("Unable to open the selected OpenVPN profile.")
    return contents to displayName
}

/**
 * Hands an imported profile to the editor: its text, where it came from, and a name taken from
 * the file unless one was typed already. An empty file is refused, as the profile store keeps no
 * profile without a configuration.
 */
internal fun applyImportedProfile(
    feedback: MutableState<String>,
    importedConfig: MutableState<String>,
    importedSource: MutableState<String>,
    profileName: MutableState<String>,
    config: String,
    source: String,
    defaultName: String
) {
    if (config.isBlank()) {
        feedback.value = "The OpenVPN profile is empty."
        return
    }
    importedConfig.value = config
    importedSource.value = source
    profileName.value = profileName.value.ifBlank { defaultName }
    feedback.value = "Loaded $source. Check the details, then save the profile."
}

/*
 * Checks a user-entered profile URL and downloads its OpenVPN text off the main thread. It then
 * passes the text to applyImportedProfile with a default name taken from the URL. Rejections and
 * download errors are reported only through feedback.
 */
package uk.co.belvalin.ui.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

internal suspend fun importOpenVpnProfile(
    configUrl: androidx.compose.runtime.MutableState<String>,
    feedback: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    httpClient: OkHttpClient,
    importedConfig: androidx.compose.runtime.MutableState<String>,
    importedSource: androidx.compose.runtime.MutableState<String>,
    profileName: androidx.compose.runtime.MutableState<String>
) {
    val cleaned = configUrl.value.trim()
    if (!cleaned.startsWith("https://", ignoreCase = true)) {
        feedback.value = "For safety, remote OpenVPN profiles must use an HTTPS URL."
        return
    }
    busy.value = true
    runCatching {
        // The blocking OkHttp call runs on the IO dispatcher. runCatching turns its exceptions,
        // such as the non-2xx IOException, into onFailure.
        withContext(Dispatchers.IO) {
            fetchOpenVpnProfile(httpClient, cleaned)
        }
    }.onSuccess { config ->
        // The default profile name is the file name of the URL without its extension
        applyImportedProfile(
            feedback = feedback,
            importedConfig = importedConfig,
            importedSource = importedSource,
            profileName = profileName,
            config = config,
            source = cleaned,
            defaultName = cleaned.substringAfterLast('/').substringBeforeLast('.')
        )
    }.onFailure { error ->
        feedback.value = error.message ?: "Unable to download the OpenVPN profile."
    }
    // This runs after either outcome, so busy is cleared on success and on failure.
    busy.value = false
}

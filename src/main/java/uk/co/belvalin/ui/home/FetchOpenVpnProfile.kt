package uk.co.belvalin.ui.home

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Blocking network call with no dispatcher switch of its own, so callers must run it off the main
 * thread.
 */
fun fetchOpenVpnProfile(
    httpClient: OkHttpClient,
    cleaned: String
): String = downloadOpenVpnProfile(httpClient, cleaned)

/** Downloads the profile text; a reply other than 2xx is an error naming its status. */
private fun downloadOpenVpnProfile(httpClient: OkHttpClient, url: String): String {
    val request = Request.Builder().url(url).get().build()
    httpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw IOException("Unable to download the OpenVPN profile (HTTP ${response.code}).")
        }
        return response.body.string()
    }
}

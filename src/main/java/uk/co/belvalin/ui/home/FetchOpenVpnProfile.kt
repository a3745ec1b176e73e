package uk.co.belvalin.ui.home

import okhttp3.OkHttpClient

/**
 * Blocking network call with no dispatcher switch of its own, so callers must run it off the main
 * thread.
 */
fun fetchOpenVpnProfile(
    httpClient: OkHttpClient,
    cleaned: String
): String = downloadOpenVpnProfile(httpClient, cleaned)

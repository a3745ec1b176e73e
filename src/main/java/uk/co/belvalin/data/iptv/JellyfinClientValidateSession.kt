/*
 * Checks a session by fetching its user record: a success code gives true, and any Exception,
 * including connection errors, gives false.
 */
package uk.co.belvalin.data.iptv

internal suspend fun JellyfinClient.validateSessionResult(session: JellyfinSession): Boolean = runCatching {
    val request = authenticatedRequestBuilder(session, session.serverUrl.trimEnd('/') + "/Users/${session.userId}")
        .get()
        .build()
    client.newCall(request).execute().use { response ->
        response.isSuccessful
    }
}.getOrElse { if (it !is Exception) throw it; false }

package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the user's media libraries from Library/MediaFolders. When that endpoint answers 401, 403
 * or 404, the saved session is validated and the user's root items are loaded instead.
 */
internal suspend fun loadLibraries(
        session: JellyfinSession,
): Result<List<JellyfinLibrary>> = withContext(Dispatchers.IO) {
    // Any exception from building the URL, the request or parsing ends up as Result.failure, so
    // callers never see a throw except cancellation.
    try {
        val userViewsUrl =
                JellyfinClient.buildUrl(
                        session.serverUrl,
                        listOf("Library", "MediaFolders"),
                        mapOf(
                                "Fields" to "PrimaryImageAspectRatio",
                                "EnableImages" to "true",
                                "ImageTypeLimit" to "1",
                                "EnableImageTypes" to "Primary",
                        ),
                )
        val response = JellyfinClient.executeAuthenticatedGet(session, userViewsUrl)
        val body =
                if (response.code in 200..299) {
                    response.body
                } else if (response.code in setOf(401, 403, 404)) {
                    // MediaFolders was refused; check the session is still valid, then fall back
                    // to the user's root items.
                    loadLibrariesFallback(session)
                } else {
                    // Codes outside 2xx and the three refusal codes, such as 500, fail without
                    // trying the fallback.
                    throw Exception(
                            JellyfinClient.jellyfinHttpMessage("load media libraries", response.code),
                    )
                }

        // Both the MediaFolders body and the root-items body go through the same parser, so the
        // fallback must return the same JSON shape.
        Result.success(JellyfinClient.parseLibrariesResponse(body))
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of reporting a failed load.
        if (e is CancellationException) throw e
        Result.failure(e)
    }
}

/**
 * Returns the raw body of the root-items request or throws; never returns an error body.
 */
private fun loadLibrariesFallback(session: JellyfinSession): String {
    val validationUrl =
            JellyfinClient.buildUrl(session.serverUrl, listOf("Users", session.userId))
    // The Users/{userId} request runs first so an expired session is reported as a session error
    // rather than as a library permission error.
    val validationResponse = JellyfinClient.executeAuthenticatedGet(session, validationUrl)
    if (validationResponse.code !in 200..299) {
        throw Exception(
                JellyfinClient.jellyfinHttpMessage(
                        "validate the saved session",
                        validationResponse.code,
                ),
        )
    }

    val fallbackUrl =
            JellyfinClient.buildUrl(
                    session.serverUrl,
                    listOf("Users", session.userId, "Items"),
                    mapOf(
                            "Recursive" to "false",
                            "Fields" to "PrimaryImageAspectRatio",
                            "EnableImages" to "true",
                            "ImageTypeLimit" to "1",
                            "EnableImageTypes" to "Primary",
                    ),
            )
    val fallbackResponse = JellyfinClient.executeAuthenticatedGet(session, fallbackUrl)
    if (fallbackResponse.code in 200..299) {
        return fallbackResponse.body
    }

    // A 401 or 403 here comes after the session check passed, so the message blames permissions
    // rather than sign-in.
    val reason =
            if (fallbackResponse.code in setOf(401, 403)) {
                "BelvaLin is still signed in to Jellyfin, but this Jellyfin user is not permitted to list media libraries."
            } else {
                JellyfinClient.jellyfinHttpMessage("load media libraries", fallbackResponse.code)
            }
    throw Exception(reason)
}

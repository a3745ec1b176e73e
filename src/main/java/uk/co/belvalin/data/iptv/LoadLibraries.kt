/*
 * Fetches the signed-in user's media libraries from an Emby or a Jellyfin server and returns them
 * as a Result instead of throwing. Both variants run their blocking HTTP calls on Dispatchers.IO
 * and treat any status outside 200..299 as an error. They turn every exception other than
 * cancellation, JSON parse errors included, into Result.failure. The Emby variant parses the Views
 * response item by item here, while the Jellyfin variant hands the raw body to
 * JellyfinClient.parseLibrariesResponse. When Jellyfin refuses MediaFolders with 401, 403 or 404,
 * loadLibrariesFallback re-checks the session and then returns the body of the user's top-level
 * items request.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun EmbyMediaServerProvider.loadLibraries(
    session: MediaServerSession,
): Result<List<MediaServerLibrary>> = withContext(Dispatchers.IO) {
    // requireEmbySession runs inside the try, so an exception it throws is returned as
    // Result.failure rather than escaping to the caller.
    try {
        requireEmbySession(session)
        val url = buildApiUrl(
            session.serverUrl,
            listOf("Users", session.userId, "Views"),
            linkedMapOf(
                "Fields" to "PrimaryImageAspectRatio",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary",
            ),
        )
        val response = executeAuthenticatedGet(session, url)
        // A non-2xx status is turned into an exception here so the catch below reports it, and the
        // body is never parsed in that case.
        if (response.code !in 200..299) throw Exception(embyHttpMessage("load media libraries", response.code))
        // A missing Items array yields an empty successful list, while a body that is not a JSON
        // object makes JSONObject throw and ends as Result.failure.
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        val libraries = mutableListOf<MediaServerLibrary>()
        for (index in 0 until items.length()) {
            // Entries that are not objects, or whose Id or Name cleanString reduces to null, are
            // skipped without error; a null CollectionType still produces a library.
            val item = items.optJSONObject(index) ?: continue
            val id = cleanString(item.optString("Id")) ?: continue
            val name = cleanString(item.optString("Name")) ?: continue
            val collectionType = cleanString(item.optString("CollectionType"))
            // Items for which isCollectionVirtualLibrary reports true are left out of the result
            // entirely.
            if (isCollectionVirtualLibrary(collectionType, name)) continue
            // When ImageTags is absent both tag lookups pass null into cleanString; otherwise the
            // Primary tag is offered to firstNonBlank ahead of the Thumb tag.
            val imageTags = item.optJSONObject("ImageTags")
            libraries +=
                MediaServerLibrary(
                    id = id,
                    name = name,
                    collectionType = collectionType,
                    type = mapLibraryType(collectionType, name),
                    primaryImageTag =
                        firstNonBlank(
                            cleanString(imageTags?.optString("Primary")),
                            cleanString(imageTags?.optString("Thumb")),
                        ),
                )
        }
        Result.success(libraries)
    } catch (error: Exception) {
        // Cancellation is rethrown so coroutine cancellation keeps propagating instead of being
        // reported as an ordinary failure.
        if (error is CancellationException) throw error
        Result.failure(error)
    }
}

/**
 * Loads the user's media libraries from Library/MediaFolders. When that endpoint answers 401, 403
 * or 404, the saved session is validated and the user's root items are loaded instead.
 */
internal suspend fun loadLibraries(
        session: JellyfinSession,
): Result<List<JellyfinLibrary>> = withContext(Dispatchers.IO) {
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
        // Only 401, 403 and 404 take the fallback; a 500, for example, fails at once with no
        // further request, and anything the fallback throws reaches the catch below.
        val body =
                if (response.code in 200..299) {
                    response.body
                } else if (response.code in setOf(401, 403, 404)) {
                    // MediaFolders was refused; check the session is still valid, then fall back
                    // to the user's root items.
                    loadLibrariesFallback(session)
                } else {
                    throw Exception(
                            JellyfinClient.jellyfinHttpMessage("load media libraries", response.code),
                    )
                }

        // The MediaFolders body and the fallback Items body both go through this same parser.
        Result.success(JellyfinClient.parseLibrariesResponse(body))
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Result.failure(e)
    }
}

/**
 * Blocking helper with no dispatcher of its own; its only caller already runs it on
 * Dispatchers.IO. It returns the raw Items body and reports every failure by throwing. Trace:
 * validation 401 fails with the "validate the saved session" message and the Items request is
 * never sent; validation 200 then Items 403 fails with the not-permitted message; Items 500 fails
 * with the generic load message.
 */
private fun loadLibrariesFallback(session: JellyfinSession): String {
    val validationUrl =
            JellyfinClient.buildUrl(session.serverUrl, listOf("Users", session.userId))
    val validationResponse = JellyfinClient.executeAuthenticatedGet(session, validationUrl)
    // Failing here reports the problem through the session-validation message, kept distinct from
    // the permission message used further down.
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

    // Only 401 and 403 get the permission message; 404 and every other non-2xx code use the
    // generic load message.
    val reason =
            if (fallbackResponse.code in setOf(401, 403)) {
                "BelvaLin is still signed in to Jellyfin, but this Jellyfin user is not permitted to list media libraries."
            } else {
                JellyfinClient.jellyfinHttpMessage("load media libraries", fallbackResponse.code)
            }
    throw Exception(reason)
}

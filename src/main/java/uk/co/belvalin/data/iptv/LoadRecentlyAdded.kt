/*
 * Fetches the newest movies and series for the signed-in user from an Emby or a Jellyfin server
 * via Users/{userId}/Items/Latest. Both variants request the limit clamped to 1..200 and accept a
 * bare JSON array or an object with an Items array as the body. They parse each object entry, drop
 * repeated ids keeping the first, and trim to the caller's limit. Non-2xx statuses and parse
 * errors come back as Result.failure, and cancellation is rethrown.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun EmbyMediaServerProvider.loadRecentlyAdded(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
    try {
        requireEmbySession(session)
        val url =
            buildApiUrl(
                session.serverUrl,
                listOf("Users", session.userId, "Items", "Latest"),
                linkedMapOf(
                    "Limit" to limit.coerceIn(1, 200).toString(),
                    "IncludeItemTypes" to "Movie,Series",
                    "Fields" to "Overview,Genres,PrimaryImageAspectRatio,DateCreated",
                    "EnableUserData" to "true",
                    "EnableImages" to "true",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary,Backdrop,Thumb",
                    "GroupItems" to "true",
                ),
            )
        val response = executeAuthenticatedGet(session, url)
        if (response.code !in 200..299) throw Exception(embyHttpMessage("load recently added", response.code))
        // Trimming first means a body with whitespace before "[" is still recognised as an array.
        val text = response.body.trim()
        // The endpoint may answer with a bare array or with an object holding "Items"
        val items =
            if (text.startsWith("[")) {
                JSONArray(text)
            } else {
                // An object without Items gives an empty successful list; a body that is neither
                // array nor object makes JSONObject throw and ends as a failure.
                JSONObject(text).optJSONArray("Items") ?: JSONArray()
            }
        val result =
            (0 until items.length())
                .mapNotNull { index -> items.optJSONObject(index)?.let(::parseMediaItem) }
                .distinctBy { it.id }
                .take(limit)
        Result.success(result)
    } catch (error: Exception) {
        // Rethrowing keeps coroutine cancellation propagating instead of reporting it as a failed
        // load.
        if (error is CancellationException) throw error
        Result.failure(error)
    }
}

/**
 * Loads Jellyfin's latest-item result for the authenticated account.
 */
internal suspend fun loadRecentlyAdded(
    session: JellyfinSession,
    limit: Int,
): Result<List<JellyfinMediaItem>> = withContext(Dispatchers.IO) {
    try {
        val url =
            JellyfinClient.buildUrl(
                session.serverUrl,
                listOf("Users", session.userId, "Items", "Latest"),
                mapOf(
                    "Limit" to limit.coerceIn(1, 200).toString(),
                    "IncludeItemTypes" to "Movie,Series",
                    "Fields" to "Overview,Genres,PrimaryImageAspectRatio,DateCreated",
                    "EnableUserData" to "true",
                    "EnableImages" to "true",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary,Backdrop,Thumb",
                    "GroupItems" to "true",
                ),
            )
        val response = JellyfinClient.executeAuthenticatedGet(session, url)
        if (response.code !in 200..299) {
            throw Exception(
                JellyfinClient.jellyfinHttpMessage("load recently added", response.code),
            )
        }

        // The response is either a bare array or an object holding an "Items" array.
        val root = response.body.trim()
        // The elvis applies only to the object branch: a bare array is used as it is, while an
        // object without Items yields an empty array.
        val items = if (root.startsWith("[")) JSONArray(root) else JSONObject(root).optJSONArray("Items") ?: JSONArray()

        val parsed = buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // Entries that are not objects or that parseMediaItem rejects are skipped.
                JellyfinClient.parseMediaItem(item)?.let(::add)
            }
        }
        // distinctBy keeps the first occurrence of each id in server order, so duplicates never
        // use up places within the limit.
        Result.success(
            parsed
                .distinctBy { item -> item.id }
                .take(limit),
        )
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Result.failure(e)
    }
}

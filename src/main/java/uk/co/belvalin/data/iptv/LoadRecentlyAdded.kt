package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads newly added movies and series, grouped by the server, at most limit of them.
 */
internal suspend fun EmbyMediaServerProvider.getRecentlyAdded(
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
        // Trimmed so leading whitespace does not hide a "[" at the start.
        val text = response.body.trim()
        // The endpoint may answer with a bare array or with an object holding "Items"
        val items =
            if (text.startsWith("[")) {
                JSONArray(text)
            } else {
                JSONObject(text).optJSONArray("Items") ?: JSONArray()
            }
        // Duplicate ids are removed before taking limit, so the result never exceeds limit. For
        // example, limit 5 with one repeated id among 5 returned items gives 4.
        val result =
            (0 until items.length())
                .mapNotNull { index -> items.optJSONObject(index)?.let(::parseMediaItem) }
                .distinctBy { it.id }
                .take(limit)
        Result.success(result)
    } catch (error: Exception) {
        // Cancellation propagates; other errors, including malformed JSON, become a failed Result.
        if (error is CancellationException) throw error
        Result.failure(error)
    }
}

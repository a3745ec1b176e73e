/*
 * Fetches the Next Up list for the signed-in user from an Emby or a Jellyfin server via
 * Shows/NextUp. Both variants send the requested limit clamped to 1..200 and parse each Items
 * entry with parseMediaItem. They then remove repeated ids, keeping the first, and cut the list to
 * the caller's unclamped limit. Any failure other than cancellation becomes Result.failure.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun EmbyMediaServerProvider.loadNextUp(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
    try {
        requireEmbySession(session)
        val url =
            buildApiUrl(
                session.serverUrl,
                listOf("Shows", "NextUp"),
                linkedMapOf(
                    "UserId" to session.userId,
                    "Limit" to limit.coerceIn(1, 200).toString(),
                    "Fields" to "Overview,Genres,PrimaryImageAspectRatio,DateCreated",
                    "EnableUserData" to "true",
                    "EnableImages" to "true",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary,Backdrop,Thumb",
                    "EnableTotalRecordCount" to "false",
                    "DisableFirstEpisode" to "false",
                ),
            )
        val response = executeAuthenticatedGet(session, url)
        if (response.code !in 200..299) throw Exception(embyHttpMessage("load Next Up", response.code))
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        // mapNotNull drops non-object entries and items parseMediaItem rejects, and distinctBy
        // keeps the first item of each id in server order. Example: limit 10 and ten items where
        // two share an id gives nine results. A negative limit makes take throw
        // IllegalArgumentException, which the catch turns into a failure.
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
 * Loads Jellyfin's Shows/NextUp result for the authenticated user.
 */
internal suspend fun loadNextUp(
    session: JellyfinSession,
    limit: Int,
): Result<List<JellyfinMediaItem>> = withContext(Dispatchers.IO) {
    try {
        val url =
            JellyfinClient.buildUrl(
                session.serverUrl,
                listOf("Shows", "NextUp"),
                mapOf(
                    "UserId" to session.userId,
                    "Limit" to limit.coerceIn(1, 200).toString(),
                    "Fields" to "Overview,Genres,PrimaryImageAspectRatio,DateCreated",
                    "EnableUserData" to "true",
                    "EnableImages" to "true",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary,Backdrop,Thumb",
                    "EnableTotalRecordCount" to "false",
                    "DisableFirstEpisode" to "false",
                ),
            )
        val response = JellyfinClient.executeAuthenticatedGet(session, url)
        if (response.code !in 200..299) {
            throw Exception(JellyfinClient.jellyfinHttpMessage("load Next Up", response.code))
        }

        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        val parsed =
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    // Entries that are not objects or that parseMediaItem rejects are skipped.
                    JellyfinClient.parseMediaItem(item)?.let(::add)
                }
            }
        // Keep the server ordering but remove duplicate items by id.
        Result.success(parsed.distinctBy { item -> item.id }.take(limit))
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Result.failure(e)
    }
}

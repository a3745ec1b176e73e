/*
 * Loads the user's partly watched videos from the resume endpoint and converts each entry with
 * parseResumeItem. It follows the same pattern as the other Emby loaders. A non-2xx status is
 * thrown and caught into a Result.failure, while cancellation is rethrown.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The user's "continue watching" list, from GET /Users/{user}/Items/Resume. */
suspend fun EmbyMediaServerProvider.loadContinueWatching(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerResumeItem>> = withContext(Dispatchers.IO) {
    try {
        requireEmbySession(session)
        val url = buildApiUrl(
            session.serverUrl,
            listOf("Users", session.userId, "Items", "Resume"),
            linkedMapOf(
                "Limit" to limit.coerceAtLeast(1).toString(),
                "Recursive" to "true",
                "MediaTypes" to "Video",
                "Fields" to "Overview,PrimaryImageAspectRatio,SeriesId",
                "EnableUserData" to "true",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
            )
        )

        val response = executeAuthenticatedGet(session, url)
        if (response.code !in 200..299) {
            throw Exception(embyHttpMessage("load Continue Watching", response.code))
        }

        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        val progress = ArrayList<MediaServerResumeItem>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // An entry that parseResumeItem rejects with null is dropped via continue instead of
            // aborting the list.
            progress += parseResumeItem(item) ?: continue
        }
        Result.success(progress)
    } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
        Result.failure(e)
    }
}

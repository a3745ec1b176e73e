/*
 * Fetches the signed-in user's BoxSet collections, sorted by name, and maps each JSON item to a
 * MediaServerCollection. The session is checked and a query URL is built, then a GET is made and
 * its result parsed on the IO dispatcher. A non-2xx status is thrown and returned as a
 * Result.failure, like any other error except cancellation.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun EmbyMediaServerProvider.loadCollections(
    session: MediaServerSession,
): Result<List<MediaServerCollection>> = withContext(Dispatchers.IO) {
    try {
        requireEmbySession(session)
        val url = buildApiUrl(
            session.serverUrl,
            listOf("Users", session.userId, "Items"),
            linkedMapOf(
                "Recursive" to "true",
                "IncludeItemTypes" to "BoxSet",
                "Fields" to "PrimaryImageAspectRatio",
                "EnableUserData" to "true",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
                "SortBy" to "SortName",
                "SortOrder" to "Ascending",
            )
        )

        val response = executeAuthenticatedGet(session, url)
        if (response.code !in 200..299) {
            throw Exception(embyHttpMessage("load collections", response.code))
        }

        // A reply without an Items array is treated as empty, which gives a successful empty list.
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        val collections = ArrayList<MediaServerCollection>()
        for (index in 0 until items.length()) {
            // Entries that are not objects, or that lack a cleaned id or name, are skipped rather
            // than failing the whole load.
            val item = items.optJSONObject(index) ?: continue
            val id = cleanString(item.optString("Id")) ?: continue
            val name = cleanString(item.optString("Name")) ?: continue
            val imageTags = item.optJSONObject("ImageTags")
            val backdropTags = item.optJSONArray("BackdropImageTags")
            collections += MediaServerCollection(
                id = id,
                name = name,
                primaryImageTag = cleanString(imageTags?.optString("Primary")),
                backdropImageTag = if (backdropTags != null && backdropTags.length() > 0) {
                    cleanString(backdropTags.optString(0))
                } else {
                    null
                },
                childCount = item.optInt("ChildCount", 0).takeIf { it > 0 },
            )
        }
        Result.success(collections)
    } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
        Result.failure(e)
    }
}

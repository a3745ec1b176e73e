/*
 * Loads the signed-in user's BoxSet items, sorted by name on the server, as MediaServerCollection
 * values. An authenticated GET is sent, and any non-2xx status is thrown and then returned as a
 * failure. Entries that are not objects, or that lack an id or name, are skipped silently.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

suspend fun collectionsRequest(session: JellyfinSession): Result<List<MediaServerCollection>> = try {
    val url = JellyfinClient.buildUrl(
        session.serverUrl,
        listOf("Users", session.userId, "Items"),
        linkedMapOf(
            "Recursive" to "true",
            "IncludeItemTypes" to "BoxSet",
            "Fields" to "Overview,PrimaryImageAspectRatio",
            "EnableUserData" to "true",
            "EnableImages" to "true",
            "ImageTypeLimit" to "1",
            "EnableImageTypes" to "Primary,Backdrop,Thumb",
            "SortBy" to "SortName",
            "SortOrder" to "Ascending"
        )
    )
    val response = JellyfinClient.executeAuthenticatedGet(session, url)
    // The exception thrown here is caught below and returned as Result.failure, not propagated.
    if (response.code !in 200..299) throw Exception(JellyfinClient.jellyfinHttpMessage("load collections", response.code))
    // A body without an Items array gives an empty successful list rather than an error.
    val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
    buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // cleanString returning null drops the item, so a collection needs both an id and a
            // name to appear.
            val id = JellyfinClient.cleanString(item.optString("Id")) ?: continue
            val name = JellyfinClient.cleanString(item.optString("Name")) ?: continue
            val imageTags = item.optJSONObject("ImageTags")
            val backdropTags = item.optJSONArray("BackdropImageTags")
            add(
                MediaServerCollection(
                    id = id,
                    name = name,
                    primaryImageTag = JellyfinClient.cleanString(imageTags?.optString("Primary")),
                    backdropImageTag = backdropTags?.takeIf { it.length() > 0 }?.optString(0)?.let(JellyfinClient::cleanString),
                    childCount = item.optInt("ChildCount", 0).takeIf { it > 0 }
                )
            )
        }
    }.let { Result.success(it) }
} catch (e: Exception) {
    if (e is CancellationException) throw e
    Result.failure(e)
}

/*
 * Fetches the user's items with caller-chosen filters and returns them as parsed media items in a
 * Result. The field and image options are written into the caller's map and overwrite any same
 * keys, so the map stays changed after the call.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun JellyfinClient.getSpecialItemsResult(
    parameters: LinkedHashMap<String, String>,
    session: JellyfinSession,
    operation: String
): Result<List<JellyfinMediaItem>> = runCatching {
    parameters["Fields"] = "Overview,Genres,PrimaryImageAspectRatio"
    parameters["EnableUserData"] = "true"
    parameters["EnableImages"] = "true"
    parameters["ImageTypeLimit"] = "1"
    parameters["EnableImageTypes"] = "Primary,Backdrop,Thumb"
    val url = buildUrl(
        baseUrl = session.serverUrl,
        pathSegments = listOf("Users", session.userId, "Items"),
        queryParameters = parameters
    )
    val response = executeAuthenticatedGet(session, url)
    if (response.code !in 200..299) throw Exception(jellyfinHttpMessage(operation, response.code))
    // A body with no Items array gives an empty list rather than an error.
    val array = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
    buildList {
        for (index in 0 until array.length()) {
            // Entries that are not objects, or that parseMediaItem rejects, are skipped;
            // distinctBy then keeps only the first item for each id.
            val item = array.optJSONObject(index) ?: continue
            parseMediaItem(item)?.let(::add)
        }
    }.distinctBy { it.id }
}.onFailure { if (it is CancellationException || it !is Exception) throw it }

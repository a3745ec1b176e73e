package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the user's library views and drops entries without an id or name, and collection-type
 * virtual libraries. Any failure, including a non-2xx status, comes back as a failed Result.
 */
internal suspend fun EmbyMediaServerProvider.getLibraries(
    session: MediaServerSession,
): Result<List<MediaServerLibrary>> = withContext(Dispatchers.IO) {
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
        // Only 2xx counts as success; other statuses become an exception caught below and returned
        // as a failure.
        if (response.code !in 200..299) throw Exception(embyHttpMessage("load media libraries", response.code))
        // A body with no "Items" array yields an empty list rather than an error.
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        val libraries = mutableListOf<MediaServerLibrary>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val id = cleanString(item.optString("Id")) ?: continue
            val name = cleanString(item.optString("Name")) ?: continue
            val collectionType = cleanString(item.optString("CollectionType"))
            // Collection-type virtual libraries are skipped and never shown as libraries.
            if (isCollectionVirtualLibrary(collectionType, name)) continue
            val imageTags = item.optJSONObject("ImageTags")
            libraries +=
                MediaServerLibrary(
                    id = id,
                    name = name,
                    collectionType = collectionType,
                    type = mapLibraryType(collectionType, name),
                    artworkUrl =
                        firstNonBlank(
                            cleanString(imageTags?.optString("Primary")),
                            cleanString(imageTags?.optString("Thumb")),
                        ),
                )
        }
        Result.success(libraries)
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still cancels instead of turning into a failed
        // Result.
        if (error is CancellationException) throw error
        Result.failure(error)
    }
}

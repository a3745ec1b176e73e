package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists every item under the library, sorted by name, with the filter chosen by library type.
 */
internal suspend fun EmbyMediaServerProvider.getLibraryItems(
    session: MediaServerSession,
    library: MediaServerLibrary,
): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
    try {
        requireEmbySession(session)
        val fields =
            linkedMapOf(
                "ParentId" to library.id,
                "Recursive" to "true",
                "Fields" to "Overview,Genres,PrimaryImageAspectRatio",
                "EnableUserData" to "true",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
                "SortBy" to "SortName",
                "SortOrder" to "Ascending",
            )
        // Movie, show and mixed libraries filter by item type; the other kinds filter by media
        // type "Video" so any video item is included.
        when (library.type) {
            MediaServerLibraryType.MOVIES -> fields["IncludeItemTypes"] = "Movie"
            MediaServerLibraryType.TV_SHOWS -> fields["IncludeItemTypes"] = "Series"
            MediaServerLibraryType.MIXED -> fields["IncludeItemTypes"] = "Movie,Series,Video"
            MediaServerLibraryType.HOME_VIDEOS,
            MediaServerLibraryType.MUSIC_VIDEOS,
            MediaServerLibraryType.OTHER,
                -> fields["MediaTypes"] = "Video"
        }
        val url =
            buildApiUrl(
                session.serverUrl,
                listOf("Users", session.userId, "Items"),
                fields,
            )
        val response = executeAuthenticatedGet(session, url)
        // Non-2xx statuses fail with a message naming the library.
        if (response.code !in 200..299) throw Exception(embyHttpMessage("load ${library.name}", response.code))
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        val result = mutableListOf<MediaServerMediaItem>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // Items parseMediaItem rejects are skipped, so one bad entry never fails the whole
            // list.
            val parsed = parseMediaItem(item) ?: continue
            // The query already asks for Series, but parsed kinds are checked again so a TV
            // library yields only series.
            if (library.type == MediaServerLibraryType.TV_SHOWS && parsed.kind != MediaServerMediaKind.SERIES) continue
            result += parsed
        }
        Result.success(result)
    } catch (error: Exception) {
        // Cancellation must propagate; every other exception becomes a failed Result.
        if (error is CancellationException) throw error
        Result.failure(error)
    }
}

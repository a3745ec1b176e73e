/*
 * Lists the playable contents of one library from an Emby or a Jellyfin server, sorted by SortName
 * ascending. Both variants build a recursive Users/{userId}/Items query under the library's id and
 * add a filter picked from the library type. Movie, TV and mixed libraries get an IncludeItemTypes
 * filter, while home videos, music videos and other get MediaTypes=Video. Each Items entry is
 * parsed in turn, dropping entries that are not objects or that the parser rejects. Any non-2xx
 * status or parse error is returned as Result.failure, and cancellation is rethrown.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun EmbyMediaServerProvider.loadLibraryItems(
    session: MediaServerSession,
    library: MediaServerLibrary,
): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
    try {
        requireEmbySession(session)
        // A mutable linked map is needed because the when below adds one more entry after
        // construction; it also keeps the entries in insertion order.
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
        // The when covers every library type, so each library gets exactly one of the two filter
        // keys; a movie library, for example, sends IncludeItemTypes=Movie and no MediaTypes.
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
        // The action text is "load " plus the library name, so a library named Films fails with
        // "load Films" passed to embyHttpMessage.
        if (response.code !in 200..299) throw Exception(embyHttpMessage("load ${library.name}", response.code))
        // A missing Items array gives an empty successful list rather than a failure.
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        val result = mutableListOf<MediaServerMediaItem>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val parsed = parseMediaItem(item) ?: continue
            // Even though the request already asks for Series, a TV library keeps an item only if
            // it parses to SERIES kind; every other library type keeps each parsed item.
            if (library.type == MediaServerLibraryType.TV_SHOWS && parsed.kind != MediaServerMediaKind.SERIES) continue
            result += parsed
        }
        Result.success(result)
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        Result.failure(error)
    }
}

/**
 * Loads the contents of one Jellyfin library, constrained by the library's type. TV libraries keep
 * only series items.
 */
internal suspend fun loadLibraryItems(
        library: JellyfinLibrary,
        session: JellyfinSession,
): Result<List<JellyfinMediaItem>> = withContext(Dispatchers.IO) {
    try {
        val url =
                JellyfinClient.buildUrl(
                        session.serverUrl,
                        listOf("Users", session.userId, "Items"),
                        buildMap {
                            put("ParentId", library.id)
                            put("Recursive", "true")
                            put("Fields", "Overview,Genres,PrimaryImageAspectRatio")
                            put("EnableUserData", "true")
                            put("EnableImages", "true")
                            put("ImageTypeLimit", "1")
                            put("EnableImageTypes", "Primary,Backdrop,Thumb")
                            put("SortBy", "SortName")
                            put("SortOrder", "Ascending")
                            // Same mapping as the Emby variant: mixed libraries ask for
                            // Movie,Series,Video, and the last three types use a MediaTypes=Video
                            // filter instead of item types.
                            when (library.type) {
                                JellyfinLibraryType.MOVIES -> put("IncludeItemTypes", "Movie")
                                JellyfinLibraryType.TV_SHOWS -> put("IncludeItemTypes", "Series")
                                JellyfinLibraryType.MIXED ->
                                        put("IncludeItemTypes", "Movie,Series,Video")
                                JellyfinLibraryType.HOME_VIDEOS,
                                JellyfinLibraryType.MUSIC_VIDEOS,
                                JellyfinLibraryType.OTHER -> put("MediaTypes", "Video")
                            }
                        },
                )
        val response = JellyfinClient.executeAuthenticatedGet(session, url)
        if (response.code !in 200..299) {
            throw Exception(
                    JellyfinClient.jellyfinHttpMessage("load ${library.name}", response.code),
            )
        }

        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        Result.success(
                buildList {
                    for (index in 0 until items.length()) {
                        val item = items.optJSONObject(index) ?: continue
                        // Entries that are not objects or that parseMediaItem rejects with null
                        // are skipped without failing the whole load.
                        val parsed = JellyfinClient.parseMediaItem(item) ?: continue
                        if (library.type == JellyfinLibraryType.TV_SHOWS) {
                            if (parsed.kind == JellyfinMediaKind.SERIES) add(parsed)
                        } else {
                            add(parsed)
                        }
                    }
                },
        )
    } catch (e: Exception) {
        // Rethrowing keeps coroutine cancellation propagating instead of reporting it as a failed
        // load.
        if (e is CancellationException) throw e
        Result.failure(e)
    }
}

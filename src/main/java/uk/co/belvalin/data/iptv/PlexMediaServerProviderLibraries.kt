/*
 * Reads the Plex library sections into MediaServerLibrary values, mapping each directory's type,
 * key, title and artwork fields. Entries that are not objects, or that have a blank key, are
 * skipped, and a blank title falls back to "Library". Failures become a failed Result, but
 * cancellation is rethrown.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

import org.json.JSONArray

internal suspend fun PlexMediaServerProvider.loadLibraries(
    session: MediaServerSession
): Result<List<MediaServerLibrary>> = runCatching {
    val response = executeContainerGet(session, "/library/sections")
    val directories = response.optJSONArray("Directory") ?: JSONArray()
    buildList {
        for (index in 0 until directories.length()) {
            val directory = directories.optJSONObject(index) ?: continue
            // optString returns an empty string when the key is missing, so a missing type trims
            // to blank and takes the OTHER branch below.
            val rawType = directory.optString("type").trim().lowercase()
            // Any type other than movie or show, including a blank one, maps to OTHER. The raw
            // lowercase string is still kept in collectionType, or null when blank.
            val type = when (rawType) {
                "movie" -> MediaServerLibraryType.MOVIES
                "show" -> MediaServerLibraryType.TV_SHOWS
                else -> MediaServerLibraryType.OTHER
            }
            val id = directory.optString("key").trim()
            // The id becomes the section number in paths such as /library/sections/{id}/all, so an
            // entry without a key is dropped.
            if (id.isBlank()) continue
            add(
                MediaServerLibrary(
                    id = id,
                    name = directory.optString("title").trim().ifBlank { "Library" },
                    collectionType = rawType.ifBlank { null },
                    type = type,
                    primaryImageTag = firstNonBlank(
                        directory.optString("composite"),
                        directory.optString("art"),
                        directory.optString("thumb")
                    )
                )
            )
        }
    }
}.onFailure { if (it is CancellationException) throw it }

package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

import org.json.JSONArray

internal suspend fun PlexMediaServerProvider.loadLibraryItems(
    session: MediaServerSession,
    library: MediaServerLibrary
): Result<List<MediaServerMediaItem>> = runCatching {
    // This asks for the whole section with no containerSize, and includeGuids is turned off.
    val response = executeContainerGet(
        session = session,
        path = "/library/sections/${library.id}/all",
        query = mapOf("includeGuids" to "0")
    )
    parseMediaItems(response.optJSONArray("Metadata") ?: JSONArray())
}.onFailure { if (it is CancellationException) throw it }

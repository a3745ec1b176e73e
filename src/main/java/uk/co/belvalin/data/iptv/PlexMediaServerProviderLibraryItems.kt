package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

import org.json.JSONArray

private suspend fun PlexMediaServerProvider.loadLibraryItems(
    session: MediaServerSession,
    library: MediaServerLibrary
): Result<List<MediaServerMediaItem>> = runCatching {
    // This asks for the whole section with no firstPageSize, and includeGuids is turned off.
    val response = executeContainerGet(
        session = session,
        path = "/library/sections/${library.id}/all",
        params = mapOf("includeGuids" to "0")
    )
    parseMediaItems(response.optJSONArray("Metadata") ?: JSONArray())
}.onFailure { if (it is CancellationException) throw it }

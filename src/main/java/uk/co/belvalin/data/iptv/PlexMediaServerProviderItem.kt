/*
 * Fetches one Plex item by its id, URI-encoding the id into the metadata path. It fails with a
 * message when no returned item carries that exact id. Cancellation is rethrown rather than
 * wrapped.
 */
package uk.co.belvalin.data.iptv

import android.net.Uri

import java.util.concurrent.CancellationException

import org.json.JSONArray

internal suspend fun PlexMediaServerProvider.loadItem(
    session: MediaServerSession,
    itemId: String
): Result<MediaServerMediaItem> = runCatching {
    requirePlexSession(session)
    val response = executeContainerGet(
        session = session,
        path = "/library/metadata/${Uri.encode(itemId)}",
        containerSize = 1
    )
    parseMediaItems(response.optJSONArray("Metadata") ?: JSONArray())
        .firstOrNull { item -> item.id == itemId }
        ?: error("This title is no longer available to this user.")
}.onFailure { if (it is CancellationException) throw it }

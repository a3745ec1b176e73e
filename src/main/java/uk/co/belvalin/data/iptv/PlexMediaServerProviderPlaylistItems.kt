/*
 * Loads a Plex playlist's items, asking for a container size of 500, and parses the collected
 * metadata. Only the first item for each id is kept. Cancellation is rethrown.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

private suspend fun PlexMediaServerProvider.loadPlaylistItems(
    session: MediaServerSession,
    playlist: MediaServerPlaylist
): Result<List<MediaServerMediaItem>> = runCatching {
    requirePlexSession(session)
    val response = executeContainerGet(
        session = session,
        path = "/playlists/${playlist.id}/items",
        containerSize = 500
    )
    parseMediaItems(collectMetadata(response)).distinctBy { item -> item.id }
}.onFailure { if (it is CancellationException) throw it }

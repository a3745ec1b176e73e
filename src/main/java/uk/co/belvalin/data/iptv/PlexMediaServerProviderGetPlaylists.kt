/*
 * Fetches video playlists from the server's /playlists endpoint and turns each usable JSON entry
 * into a MediaServerPlaylist, returning the list inside a Result. Entries of another playlist
 * type, or with a blank id, are skipped. Duplicate ids keep their first entry, and the list is
 * ordered by lowercased name. Cancellation is rethrown so coroutine cancellation still propagates,
 * and every other throwable becomes Result.failure.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

internal suspend fun PlexMediaServerProvider.getPlaylistsResult(
    session: MediaServerSession,
): Result<List<MediaServerPlaylist>> {
    return try {
        requirePlexSession(session)
        val metadata = collectMetadata(
            executeContainerGet(
                session = session,
                path = "/playlists",
                query = mapOf("playlistType" to "video"),
                containerSize = 200,
            ),
        )
        val playlists = buildList {
            for (index in 0 until metadata.length()) {
                val item = metadata.optJSONObject(index) ?: continue
                // Entries without a playlist type are treated as video playlists.
                val playlistType = item.optString("playlistType").trim().lowercase()
                if (playlistType.isNotBlank() && playlistType != "video") continue
                val id = ratingKey(item)
                if (id.isBlank()) continue
                // childCount prefers a positive leafCount, then a positive childCount, and is
                // otherwise null; for example, leafCount 0 with childCount 5 gives 5.
                add(
                    MediaServerPlaylist(
                        id = id,
                        name = item.optString("title").trim().ifBlank { "Playlist" },
                        primaryImageTag = firstNonBlank(item.optString("composite"), item.optString("thumb")),
                        backdropImageTag = nullableString(item, "art"),
                        childCount = item.optInt("leafCount", 0).takeIf { it > 0 }
                            ?: item.optInt("childCount", 0).takeIf { it > 0 },
                    ),
                )
            }
        }
        // sortedBy is stable, so names that differ only in case keep the order the server sent
        // them in.
        Result.success(playlists.distinctBy { it.id }.sortedBy { it.name.lowercase() })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

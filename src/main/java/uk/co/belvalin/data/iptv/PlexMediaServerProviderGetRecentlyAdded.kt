/*
 * Gathers recently added items from each movie and TV library, with one request per library, and
 * merges them into a single newest-first list inside a Result. A failed library lookup is rethrown
 * by getOrThrow and so fails the whole call. If a library's recentlyAdded request fails with
 * anything but cancellation, the all listing sorted by addedAt descending is tried instead, and an
 * error there also fails the call.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

import org.json.JSONArray

internal suspend fun PlexMediaServerProvider.getRecentlyAddedResult(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> {
    return try {
        requirePlexSession(session)
        val libraries = getLibraries(session).getOrThrow().filter {
            it.type == MediaServerLibraryType.MOVIES || it.type == MediaServerLibraryType.TV_SHOWS
        }
        // Split the requested total across libraries, with some headroom per library.
        val perLibrary = (limit.coerceIn(1, 160) / libraries.size.coerceAtLeast(1) + 8).coerceIn(12, 80)
        // For perLibrary, a limit of 50 over 3 libraries gives 50 / 3 = 16, plus 8 makes 24, which
        // lies within 12..80. With no libraries the divisor becomes 1, but the loop then makes no
        // requests.
        val items = buildList {
            for (library in libraries) {
                // Fall back to the full section sorted by date added if recentlyAdded fails.
                val response = try {
                    executeContainerGet(
                        session = session,
                        path = "/library/sections/${library.id}/recentlyAdded",
                        containerSize = perLibrary,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    executeContainerGet(
                        session = session,
                        path = "/library/sections/${library.id}/all",
                        query = mapOf("sort" to "addedAt:desc"),
                        containerSize = perLibrary,
                    )
                }
                addAll(parseMediaItems(response.optJSONArray("Metadata") ?: JSONArray()))
            }
        }

        // Items with no date sort as epoch 0, so they come last. The take uses the same 1..160
        // clamp, so a limit of 0 still returns up to one item.
        Result.success(
            items
                .distinctBy { it.id }
                .sortedByDescending { it.dateAddedEpochSeconds ?: 0L }
                .take(limit.coerceIn(1, 160)),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

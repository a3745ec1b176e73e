/*
 * Picks a random sample of movie and TV items from a Plex session for home artwork. It lists the
 * libraries, keeps up to four random movie or show libraries, fetches a random slice from each,
 * and then merges, deduplicates by id and shuffles the result. Cancellation is rethrown, and other
 * failures become a failed Result.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

import org.json.JSONArray

internal suspend fun PlexMediaServerProvider.loadHomeArtworkItems(
    session: MediaServerSession,
    limit: Int
): Result<List<MediaServerMediaItem>> = runCatching {
    requirePlexSession(session)
    val eligibleLibraries = getLibraries(session).getOrThrow()
        .filter { it.type == MediaServerLibraryType.MOVIES || it.type == MediaServerLibraryType.TV_SHOWS }
        .shuffled()
        .take(4)
    // Spread the requested amount evenly over the picked libraries
    val perLibraryLimit = (limit.coerceIn(1, 64) / eligibleLibraries.size.coerceAtLeast(1))
        .coerceAtLeast(1)
    // For example, a limit of 10 over 3 libraries asks each library for 3 items, so at most 9 come
    // back. A limit of 0 is raised to 1 first.
    eligibleLibraries.flatMap { library ->
        parseMediaItems(
            executeContainerGet(
                session = session,
                path = "/library/sections/${library.id}/all",
                query = mapOf("sort" to "random"),
                containerSize = perLibraryLimit
            ).optJSONArray("Metadata") ?: JSONArray()
        )
    }.distinctBy { it.id }
        .shuffled()
        .take(limit.coerceIn(1, 64))
}.onFailure { if (it is CancellationException) throw it }

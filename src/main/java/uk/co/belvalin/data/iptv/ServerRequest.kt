/*
 * Builds a sample of media server items, reusing the shared cached sample when it fits, else
 * fetching artwork and recent items concurrently, merging them and storing the result under the
 * repository lock.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadServerItems(
    server: MediaServerSession?,
    refresh: Boolean,
): Result<List<MediaServerMediaItem>> {
    if (server == null) return Result.success(emptyList())
    val cached = synchronized(BelvaLinDiscoveryRepository) { BelvaLinDiscoveryRepository.sample }

    // Reuse the cached sample for the same server for up to five minutes.
    if (!refresh && cached != null && cached.session == server) {
        val age = System.currentTimeMillis() - cached.at
        // A negative age, from a clock set backwards, forces a refetch.
        if (age in 0..300_000L)
            return Result.success(cached.items)
    }

    val randomDeferred = async { randomArtwork(server) }
    val recentDeferred = async { recentlyAdded(server) }

    val random = randomDeferred.await()
    val recent = recentDeferred.await()

    // Only when both requests fail does the call fail; one success yields a partial sample.
    if (random.isFailure && recent.isFailure) {
        return Result.failure(random.exceptionOrNull()!!)
    }

    // Artwork items come first, so distinctBy keeps the artwork copy of a duplicated id.
    val items = ((random.getOrNull().orEmpty().take(80)) +
        (recent.getOrNull().orEmpty().take(80))).distinctBy { it.id }

    synchronized(BelvaLinDiscoveryRepository) {
        BelvaLinDiscoveryRepository.sample = BelvaLinDiscoveryRepository.Sample(
            session = server,
            at = System.currentTimeMillis(),
            items = items,
        )
    }

    return Result.success(items)
}

/*
 * Calls the provider's getHomeArtworkItems with the given limit and returns its Result unchanged.
 */
package uk.co.belvalin.data.iptv

internal suspend fun getHomeArtworkItemsSample(
    provider: MediaServerProvider,
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = provider.getHomeArtworkItems(session, limit)

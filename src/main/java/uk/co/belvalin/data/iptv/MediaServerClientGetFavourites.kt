/*
 * Passes the limit unchecked to the provider's getFavourites and returns its Result directly.
 */
package uk.co.belvalin.data.iptv

internal suspend fun getFavourites(
    provider: MediaServerProvider,
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = provider.getFavourites(session, limit)

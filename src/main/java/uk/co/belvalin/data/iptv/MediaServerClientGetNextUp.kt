/*
 * Passes the limit unchecked to the provider's getNextUp and returns its Result directly.
 */
package uk.co.belvalin.data.iptv

internal suspend fun getNextUp(
    provider: MediaServerProvider,
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = provider.getNextUp(session, limit)

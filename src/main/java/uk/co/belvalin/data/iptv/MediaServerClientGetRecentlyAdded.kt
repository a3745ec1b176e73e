/*
 * Fetches recently added media items, passing the session and limit straight to the provider
 * without checking the limit here.
 */
package uk.co.belvalin.data.iptv

import kotlin.Result

internal suspend fun getRecentlyAdded(
    provider: MediaServerProvider,
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = provider.getRecentlyAdded(session, limit)

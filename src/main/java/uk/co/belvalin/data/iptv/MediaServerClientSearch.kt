/*
 * Searches media items by passing the query to the provider as given, without trimming or checking
 * it here.
 */
package uk.co.belvalin.data.iptv

import kotlin.Result

internal suspend fun search(
    provider: MediaServerProvider,
    session: MediaServerSession,
    query: String,
): Result<List<MediaServerMediaItem>> = provider.search(session, query)

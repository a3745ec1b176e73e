/*
 * Fetches one item by id through the provider and passes its Result straight back.
 */
package uk.co.belvalin.data.iptv

internal suspend fun getItem(
    provider: MediaServerProvider,
    session: MediaServerSession,
    itemId: String,
): Result<MediaServerMediaItem> = provider.getItem(session, itemId)

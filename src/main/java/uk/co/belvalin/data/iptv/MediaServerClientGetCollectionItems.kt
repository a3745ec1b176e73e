/*
 * Passes the session and collection to the provider's getCollectionItems and returns its Result
 * unchanged.
 */
package uk.co.belvalin.data.iptv

internal suspend fun getCollectionItems(
    provider: MediaServerProvider,
    session: MediaServerSession,
    collection: MediaServerCollection,
): Result<List<MediaServerMediaItem>> = provider.getCollectionItems(session, collection)

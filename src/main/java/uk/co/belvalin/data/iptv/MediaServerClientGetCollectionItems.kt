package uk.co.belvalin.data.iptv

/**
 * Delegates to provider unchanged; failures arrive inside the Result rather than thrown.
 */
internal suspend fun MediaServerClient.getCollectionItems(
    session: MediaServerSession,
    collection: MediaServerCollection,
): Result<List<MediaServerMediaItem>> = MediaServerProviderRegistry.providerFor(session).getCollectionItems(session, collection)

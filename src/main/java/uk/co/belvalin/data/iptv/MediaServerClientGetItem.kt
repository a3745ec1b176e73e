package uk.co.belvalin.data.iptv

/**
 * Returns one item, not a list; a failed lookup surfaces as a failed Result.
 */
internal suspend fun MediaServerClient.getItem(
    session: MediaServerSession,
    itemId: String,
): Result<MediaServerMediaItem> = MediaServerProviderRegistry.providerFor(session).getItem(session, itemId)

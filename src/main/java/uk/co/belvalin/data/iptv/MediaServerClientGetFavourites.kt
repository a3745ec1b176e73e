package uk.co.belvalin.data.iptv

/**
 * The limit is forwarded untouched, so zero or negative values reach provider as is.
 */
internal suspend fun MediaServerClient.getFavourites(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = MediaServerProviderRegistry.providerFor(session).getFavourites(session, limit)

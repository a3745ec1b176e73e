package uk.co.belvalin.data.iptv

/**
 * Name differs from the provider call it wraps: this forwards to getHomeArtworkItems.
 */
internal suspend fun MediaServerClient.getHomeArtworkItemsSample(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = MediaServerProviderRegistry.providerFor(session).getHomeArtworkItems(session, limit)

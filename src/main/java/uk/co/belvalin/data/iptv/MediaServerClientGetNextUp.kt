package uk.co.belvalin.data.iptv

/**
 * The limit is passed through unvalidated; provider alone decides how it is applied.
 */
internal suspend fun MediaServerClient.getNextUp(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = MediaServerProviderRegistry.providerFor(session).getNextUp(session, limit)

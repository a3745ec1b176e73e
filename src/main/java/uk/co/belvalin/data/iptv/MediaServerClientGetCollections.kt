package uk.co.belvalin.data.iptv

/**
 * Passes the session straight to provider; any failure comes back wrapped in Result.
 */
internal suspend fun MediaServerClient.getCollections(
    session: MediaServerSession,
): Result<List<MediaServerCollection>> = MediaServerProviderRegistry.providerFor(session).getCollections(session)

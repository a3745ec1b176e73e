package uk.co.belvalin.data.iptv

/**
 * Thin delegate to provider; the Result from provider is returned without change.
 */
internal suspend fun MediaServerClient.getLibraries(
    session: MediaServerSession,
): Result<List<MediaServerLibrary>> = MediaServerProviderRegistry.providerFor(session).getLibraries(session)

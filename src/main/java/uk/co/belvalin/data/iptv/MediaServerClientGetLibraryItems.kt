package uk.co.belvalin.data.iptv

/**
 * The whole library object goes to provider, not just an id.
 */
internal suspend fun MediaServerClient.getLibraryItems(
    session: MediaServerSession,
    library: MediaServerLibrary,
): Result<List<MediaServerMediaItem>> = MediaServerProviderRegistry.providerFor(session).getLibraryItems(session, library)

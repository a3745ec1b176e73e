/*
 * Passes the session and library to the provider's getLibraryItems and returns its Result
 * unchanged.
 */
package uk.co.belvalin.data.iptv

internal suspend fun getLibraryItems(
    provider: MediaServerProvider,
    session: MediaServerSession,
    library: MediaServerLibrary,
): Result<List<MediaServerMediaItem>> = provider.getLibraryItems(session, library)

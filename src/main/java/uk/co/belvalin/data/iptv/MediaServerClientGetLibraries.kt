/*
 * Returns the provider's getLibraries Result for the session with no extra handling.
 */
package uk.co.belvalin.data.iptv

internal suspend fun getLibraries(
    provider: MediaServerProvider,
    session: MediaServerSession,
): Result<List<MediaServerLibrary>> = provider.getLibraries(session)

/*
 * Asks the provider for the session's collections and returns its Result as is.
 */
package uk.co.belvalin.data.iptv

internal suspend fun getCollections(
    provider: MediaServerProvider,
    session: MediaServerSession,
): Result<List<MediaServerCollection>> = provider.getCollections(session)

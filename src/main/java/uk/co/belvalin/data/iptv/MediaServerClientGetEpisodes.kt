/*
 * Passes the series and season ids unchecked to the provider's getEpisodes and returns its Result.
 */
package uk.co.belvalin.data.iptv

internal suspend fun getEpisodes(
    provider: MediaServerProvider,
    session: MediaServerSession,
    seriesId: String,
    seasonId: String,
): Result<List<MediaServerEpisode>> = provider.getEpisodes(session, seriesId, seasonId)

package uk.co.belvalin.data.iptv

/**
 * Both seriesId and seasonId go to provider as given; no checks happen here.
 */
internal suspend fun MediaServerClient.getEpisodes(
    session: MediaServerSession,
    seriesId: String,
    seasonId: String,
): Result<List<MediaServerEpisode>> = MediaServerProviderRegistry.providerFor(session).getEpisodes(session, seriesId, seasonId)

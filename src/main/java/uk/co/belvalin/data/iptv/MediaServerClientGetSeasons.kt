/*
 * Fetches a series' seasons by forwarding the session and series id to the provider and returning
 * its Result unchanged.
 */
package uk.co.belvalin.data.iptv

import kotlin.Result

internal suspend fun getSeasons(
    provider: MediaServerProvider,
    session: MediaServerSession,
    seriesId: String,
): Result<List<MediaServerSeason>> = provider.getSeasons(session, seriesId)

package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinSearchClient
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerSession

private suspend fun searchMediaServerCombined(
    mediaServerSession: MediaServerSession?,
    currentQuery: String,
): Result<List<MediaServerMediaItem>> {
    // With no session there is nothing to query, so this succeeds with an empty list rather than
    // failing.
    val session = mediaServerSession ?: return Result.success(emptyList())
    return BelvaLinSearchClient.searchMediaServer(session, currentQuery)
}

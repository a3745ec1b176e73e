/*
 * Fetches a playlist's media items by passing the session and playlist straight to the provider
 * and returning its Result unchanged.
 */
package uk.co.belvalin.data.iptv

import kotlin.Result

internal suspend fun getPlaylistItems(
    provider: MediaServerProvider,
    session: MediaServerSession,
    playlist: MediaServerPlaylist,
): Result<List<MediaServerMediaItem>> = provider.getPlaylistItems(session, playlist)

/*
 * Lists a session's playlists by forwarding the call to the provider and returning its Result
 * unchanged.
 */
package uk.co.belvalin.data.iptv

import kotlin.Result

internal suspend fun getPlaylists(
    provider: MediaServerProvider,
    session: MediaServerSession,
): Result<List<MediaServerPlaylist>> = provider.getPlaylists(session)

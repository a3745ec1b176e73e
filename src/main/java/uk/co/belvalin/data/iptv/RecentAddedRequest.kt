/*
 * Asks the media server for recently added items, passing 80.
 */
package uk.co.belvalin.data.iptv

internal suspend fun recentlyAdded(session: MediaServerSession): Result<List<MediaServerMediaItem>> {
    return MediaServerClient.getRecentlyAdded(session, 80)
}

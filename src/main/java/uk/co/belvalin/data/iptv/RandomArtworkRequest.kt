/*
 * Asks the media server for home artwork items, passing 80.
 */
package uk.co.belvalin.data.iptv

internal suspend fun randomArtwork(session: MediaServerSession): Result<List<MediaServerMediaItem>> {
    return MediaServerClient.getHomeArtworkItems(session, 80)
}

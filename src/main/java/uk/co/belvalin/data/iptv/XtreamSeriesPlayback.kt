/*
 * Builds an episode's stream URL as base/series/username/password/id.extension from the session's
 * server and credentials.
 */
package uk.co.belvalin.data.iptv

fun buildXtreamEpisodeStreamUrl(session: XtreamSession, episode: XtreamEpisode): String? {
    val ext = XtreamApiTransport.normaliseContainerExtension(episode.containerExtension, "mp4")
    // Returns null instead of throwing when baseUrl rejects the server URL.
    val base = runCatching { XtreamApiTransport.baseUrl(session.serverUrl) }.getOrNull() ?: return null
    return base.newBuilder()
        .addPathSegment("series")
        .addPathSegment(session.username)
        .addPathSegment(session.password)
        .addPathSegment("${episode.id}.${ext}")
        .build()
        .toString()
}

/*
 * Builds a movie playback URL by adding the path segments movie, username, password and
 * "<id>.<extension>" to the session's base URL.
 */
package uk.co.belvalin.data.iptv

import okhttp3.HttpUrl

fun buildXtreamMovieStreamUrl(session: XtreamSession, movie: XtreamMovie): String? {
    val extension = XtreamApiTransport.normaliseContainerExtension(movie.containerExtension, "mp4")
    // Returns null if baseUrl throws for this server URL, so a bad address gives no URL instead of
    // an exception.
    val baseUrl: HttpUrl = runCatching { XtreamApiTransport.baseUrl(session.serverUrl) }.getOrNull() ?: return null
    return baseUrl.newBuilder()
        .addPathSegment("movie")
        .addPathSegment(session.username)
        .addPathSegment(session.password)
        .addPathSegment("${movie.id}.$extension")
        .build()
        .toString()
}

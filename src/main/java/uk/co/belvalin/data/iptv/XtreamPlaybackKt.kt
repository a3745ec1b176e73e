/*
 * Builds a live stream URL from a session's server, username and password and a stream id, or
 * returns null when no base URL can be built.
 */
@file:JvmName("XtreamPlaybackKt")

package uk.co.belvalin.data.iptv

import okhttp3.HttpUrl

fun buildXtreamLiveStreamUrl(session: XtreamSession, stream: XtreamStream, format: LiveStreamFormat = LiveStreamFormat.MPEG_TS): String? {
	// MPEG_TS maps to the ts extension and HLS maps to m3u8.
	val extension: String = when (format) {
		LiveStreamFormat.MPEG_TS -> "ts"
		LiveStreamFormat.HLS -> "m3u8"
	}
	// Any exception from baseUrl is caught and becomes a null result.
	val baseUrl: HttpUrl = kotlin.runCatching { XtreamApiTransport.baseUrl(session.serverUrl) }.getOrNull() ?: return null
	// For stream id 42 in HLS, this appends live, the username, the password and 42.m3u8 as path
	// segments, each encoded by addPathSegment.
	return baseUrl.newBuilder().addPathSegment("live").addPathSegment(session.username).addPathSegment(session.password)
		.addPathSegment(stream.id + "." + extension).build().toString()
}

/*
 * Builds Jellyfin direct-stream URLs and sends playback start, progress and stop reports for a
 * play session. The three report methods share playbackBody and differ only in the path and one or
 * two extra fields. Each report is posted without waiting and its result is discarded, and every
 * body carries the playSessionId the caller passes, so one playback reuses the same id from start
 * to stop.
 */
package uk.co.belvalin.data.iptv

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Jellyfin direct play and playback reporting. The stream URL carries the token as api_key so the
 * player needs no headers; the reports tell the server the position, which is what Continue
 * Watching later resumes from.
 */
object JellyfinPlayback {

    /**
     * The static stream of the item's own media source: the server sends the file as it is.
     */
    fun buildDirectStreamUrl(session: JellyfinSession, itemId: String): String =
        JellyfinClient.buildUrl(
            session.serverUrl,
            listOf("Videos", itemId, "stream"),
            linkedMapOf(
                "static" to "true",
                "MediaSourceId" to itemId,
                "DeviceId" to session.deviceId,
                "api_key" to session.accessToken,
            ),
        ).toString()

    fun reportPlaybackStart(
        session: JellyfinSession,
        item: JellyfinPlaybackItem,
        playSessionId: String,
        positionMs: Long,
    ) {
        // Position in ticks is positionMs × 10,000, so 90,000 ms is sent as 900,000,000 ticks; a
        // negative position is sent as 0.
        val body = playbackBody(item, playSessionId, positionMs)
            .put("IsPaused", false)
        postPlaybackAsync(session, listOf("Sessions", "Playing"), body)
    }

    fun reportPlaybackProgress(
        session: JellyfinSession,
        item: JellyfinPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        paused: Boolean,
    ) {
        // Progress reports carry the paused state given by the caller, while the start report
        // always says playing.
        val body = playbackBody(item, playSessionId, positionMs)
            .put("IsPaused", paused)
            .put("EventName", "TimeUpdate")
        postPlaybackAsync(session, listOf("Sessions", "Playing", "Progress"), body)
    }

    fun reportPlaybackStopped(
        session: JellyfinSession,
        item: JellyfinPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        failed: Boolean,
    ) {
        // The caller's failed flag is passed through as the Failed field of the stop report.
        val body = playbackBody(item, playSessionId, positionMs)
            .put("Failed", failed)
        postPlaybackAsync(session, listOf("Sessions", "Playing", "Stopped"), body)
    }

    // Positions are milliseconds here and ticks (100 ns) on the server.
    private fun playbackBody(
        item: JellyfinPlaybackItem,
        playSessionId: String,
        positionMs: Long,
    ): JSONObject = JSONObject()
        .put("ItemId", item.id)
        .put("MediaSourceId", item.id)
        .put("CanSeek", true)
        .put("PositionTicks", positionMs.coerceAtLeast(0L) * 10_000L)
        .put("PlayMethod", "DirectPlay")
        .put("PlaySessionId", playSessionId)

    /**
     * Posts with the session's authentication and returns at once; OkHttp runs the call on its own
     * threads, and the response is closed unread so its connection is released.
     */
    private fun postPlaybackAsync(
        session: JellyfinSession,
        pathSegments: List<String>,
        body: JSONObject,
    ) {
        // The try covers building the URL and the request, which run on the caller's thread, so
        // errors there are swallowed too.
        try {
            val url = JellyfinClient.buildUrl(session.serverUrl, pathSegments).toString()
            val request = JellyfinClient.authenticatedRequestBuilder(session, url)
                .post(body.toString().toRequestBody(JellyfinClient.jsonMediaType))
                .build()
            JellyfinClient.client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = Unit

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
        } catch (error: Exception) {
            // Reporting failures are ignored so playback is never interrupted.
        }
    }
}

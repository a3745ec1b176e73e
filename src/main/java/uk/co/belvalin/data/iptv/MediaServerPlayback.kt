/*
 * Passes each playback call unchanged to the provider that MediaServerProviderRegistry picks for
 * the session. The provider is looked up again on every call rather than cached.
 */
package uk.co.belvalin.data.iptv

object MediaServerPlayback {

    /**
     * Suspends while the provider resolves the source and returns the provider's Result as is.
     */
    suspend fun resolvePlaybackSource(
        session: MediaServerSession,
        itemId: String,
        requestedPlaySessionId: String
    ): Result<MediaServerPlaybackSource> =
        MediaServerProviderRegistry.providerFor(session).resolvePlaybackSource(session, itemId, requestedPlaySessionId)

    /**
     * Unlike source resolution this does not suspend, so the URL is built without waiting on the
     * server.
     */
    fun buildDirectStreamUrl(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String
    ): String = MediaServerProviderRegistry.providerFor(session).buildDirectStreamUrl(session, itemId, playSessionId)

    fun reportPlaybackStart(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long
    ) {
        MediaServerProviderRegistry.providerFor(session).reportPlaybackStart(session, item, playSessionId, positionMs)
    }

    /**
     * Carries the paused flag alongside the position so the provider can report both.
     */
    fun reportPlaybackProgress(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        paused: Boolean
    ) {
        MediaServerProviderRegistry.providerFor(session).reportPlaybackProgress(session, item, playSessionId, positionMs, paused)
    }

    /**
     * failed defaults to false, so a normal stop can leave it out.
     */
    fun reportPlaybackStopped(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        failed: Boolean = false
    ) {
        MediaServerProviderRegistry.providerFor(session).reportPlaybackStopped(session, item, playSessionId, positionMs, failed)
    }

}

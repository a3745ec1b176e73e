/*
 * Defines the contract a media server backend implements: a caller first authenticates to obtain a
 * MediaServerSession, then passes that session to every browsing, search, playback and reporting
 * call. Core operations have no default body and must be implemented, while optional features fall
 * back to empty successful results, so a basic provider stays usable. Defaults chain onto required
 * members where possible: home artwork reuses recently added items, and playback resolution builds
 * a direct-play source from buildDirectStreamUrl.
 */
package uk.co.belvalin.data.iptv

interface MediaServerProvider {
    val type: MediaServerProviderType

    /**
     * This is a getter with no backing field, so each read builds a new default
     * MediaServerCapabilities() unless the provider overrides it.
     */
    val capabilities: MediaServerCapabilities get() = MediaServerCapabilities()

    suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String,
        deviceId: String
    ): Result<MediaServerSession>

    suspend fun validateSession(session: MediaServerSession): Boolean

    suspend fun getLibraries(session: MediaServerSession): Result<List<MediaServerLibrary>>

    /**
     * Optional list calls default to Result.success(emptyList()), so callers cannot tell an
     * unsupported feature from one that simply has no content.
     */
    suspend fun getPlaylists(session: MediaServerSession): Result<List<MediaServerPlaylist>> =
        Result.success(emptyList())

    suspend fun getLibraryItems(
        session: MediaServerSession,
        library: MediaServerLibrary
    ): Result<List<MediaServerMediaItem>>

    suspend fun getPlaylistItems(
        session: MediaServerSession,
        playlist: MediaServerPlaylist
    ): Result<List<MediaServerMediaItem>> = Result.success(emptyList())

    suspend fun getCollections(session: MediaServerSession): Result<List<MediaServerCollection>> =
        Result.success(emptyList())

    suspend fun getCollectionItems(
        session: MediaServerSession,
        collection: MediaServerCollection
    ): Result<List<MediaServerMediaItem>> = Result.success(emptyList())

    suspend fun getNextUp(session: MediaServerSession, limit: Int = 80): Result<List<MediaServerMediaItem>> =
        Result.success(emptyList())

    suspend fun getFavourites(session: MediaServerSession, limit: Int = 200): Result<List<MediaServerMediaItem>> =
        Result.success(emptyList())

    /**
     * Unlike the list defaults, this returns a failure with UnsupportedOperationException, so a
     * caller toggling a favourite sees that nothing changed on the server.
     */
    suspend fun setFavourite(
        session: MediaServerSession,
        itemId: String,
        favourite: Boolean
    ): Result<Unit> = Result.failure(
        UnsupportedOperationException("Favourites are not supported by this Media Server provider.")
    )

    suspend fun getRecentlyAdded(
        session: MediaServerSession,
        limit: Int = 80
    ): Result<List<MediaServerMediaItem>> = Result.success(emptyList())

    /**
     * Delegates to getRecentlyAdded with this method's limit, which defaults to 32 rather than 80;
     * if getRecentlyAdded is not overridden either, the result is an empty list.
     */
    suspend fun getHomeArtworkItems(
        session: MediaServerSession,
        limit: Int = 32
    ): Result<List<MediaServerMediaItem>> = getRecentlyAdded(session, limit)

    suspend fun getContinueWatching(
        session: MediaServerSession,
        limit: Int = 40
    ): Result<List<MediaServerResumeItem>>

    suspend fun getSeasons(
        session: MediaServerSession,
        seriesId: String
    ): Result<List<MediaServerSeason>>

    suspend fun getEpisodes(
        session: MediaServerSession,
        seriesId: String,
        seasonId: String
    ): Result<List<MediaServerEpisode>>

    suspend fun search(
        session: MediaServerSession,
        query: String
    ): Result<List<MediaServerMediaItem>>

    suspend fun getItem(
        session: MediaServerSession,
        itemId: String
    ): Result<MediaServerMediaItem>

    /**
     * The default reuses itemId as the mediaSourceId, echoes the requested play session id back
     * unchanged and always reports "DirectPlay".
     */
    suspend fun resolvePlaybackSource(
        session: MediaServerSession,
        itemId: String,
        requestedPlaySessionId: String
    ): Result<MediaServerPlaybackSource> = try {
        Result.success(
            MediaServerPlaybackSource(
                url = buildDirectStreamUrl(session, itemId, requestedPlaySessionId),
                playSessionId = requestedPlaySessionId,
                mediaSourceId = itemId,
                playMethod = "DirectPlay"
            )
        )
    } catch (throwable: Throwable) {
        // Any Throwable from buildDirectStreamUrl is returned as a failure instead of propagating
        // to the caller.
        Result.failure(throwable)
    }

    /**
     * The playback report methods are not suspend functions and return Unit, so callers get no
     * result showing whether the server accepted the report.
     */
    fun reportPlaybackStart(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long
    )

    fun reportPlaybackProgress(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        paused: Boolean
    )

    fun reportPlaybackStopped(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        failed: Boolean = false
    )

    /**
     * Synchronous and non-null, unlike buildImageUrl below; resolvePlaybackSource depends on it
     * for its default URL.
     */
    fun buildDirectStreamUrl(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String
    ): String

    /**
     * Builds the image URL for an item (synchronous, not a suspend function).
     */
    fun buildImageUrl(
        session: MediaServerSession,
        itemId: String,
        imageType: String = "Primary",
        imageTag: String? = null,
        maxWidth: Int = 600,
        quality: Int = 90
    ): String?
}

/*
 * Adapts a Jellyfin server to the generic MediaServerProvider interface. Each call converts the
 * generic session to a JellyfinSession and delegates to JellyfinClient,
 * JellyfinContinueWatchingClient, BelvaLinSearchClient or JellyfinPlayback. Jellyfin result types
 * are mapped back to MediaServer types inside Result.map, so only successes are transformed and
 * failures pass through with their original exception. The extension functions after the object do
 * these field-by-field conversions in both directions. Converting a session whose provider is not
 * JELLYFIN throws, so only sessions produced by authenticate here should be passed in.
 */
package uk.co.belvalin.data.iptv

/**
 * Stateless singleton: nothing is cached between calls, and every method rebuilds the Jellyfin
 * session from the one it is given.
 */
object JellyfinMediaServerProvider : MediaServerProvider {
    override val type = MediaServerProviderType.JELLYFIN

    /**
     * All four capability flags are true, so callers can offer collections, favourites, recently
     * added and Next Up for Jellyfin.
     */
    override val capabilities = MediaServerCapabilities(
        collections = true,
        favourites = true,
        recentlyAdded = true,
        nextUp = true,
    )

    /**
     * No session conversion happens here; the returned session is tagged JELLYFIN by
     * toMediaServerSession, so it passes the provider check in every later call.
     */
    override suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String,
        deviceId: String,
    ): Result<MediaServerSession> =
        JellyfinClient.authenticate(serverUrl, username, password, deviceId)
            .map { it.toMediaServerSession() }

    /**
     * The && short-circuits, so a session from another provider returns false instead of reaching
     * toJellyfinSession and throwing.
     */
    override suspend fun validateSession(session: MediaServerSession): Boolean =
        session.provider == type &&
            JellyfinClient.validateSession(session.toJellyfinSession())

    /**
     * Each library's type crosses enums by constant name, so a Jellyfin type with no same-named
     * MediaServerLibraryType throws instead of yielding a failed Result.
     */
    override suspend fun getLibraries(session: MediaServerSession): Result<List<MediaServerLibrary>> =
        JellyfinClient.getLibraries(session.toJellyfinSession())
            .map { libraries -> libraries.map { it.toMediaServerLibrary() } }

    override suspend fun getItem(
        session: MediaServerSession,
        itemId: String,
    ): Result<MediaServerMediaItem> =
        JellyfinClient.getItem(session.toJellyfinSession(), itemId)
            .map { it.toMediaServerMediaItem() }

    /**
     * The library is converted back to JellyfinLibrary before the call, so its type must also have
     * a same-named JellyfinLibraryType.
     */
    override suspend fun getLibraryItems(
        session: MediaServerSession,
        library: MediaServerLibrary,
    ): Result<List<MediaServerMediaItem>> =
        JellyfinClient.getLibraryItems(session.toJellyfinSession(), library.toJellyfinLibrary())
            .map { items -> items.map { it.toMediaServerMediaItem() } }

    override suspend fun getSeasons(
        session: MediaServerSession,
        seriesId: String,
    ): Result<List<MediaServerSeason>> =
        JellyfinClient.getSeasons(session.toJellyfinSession(), seriesId)
            .map { seasons -> seasons.map { it.toMediaServerSeason() } }

    /**
     * No mapping step: the declared return type means JellyfinClient.getEpisodes already yields
     * MediaServerEpisode values.
     */
    override suspend fun getEpisodes(
        session: MediaServerSession,
        seriesId: String,
        seasonId: String,
    ): Result<List<MediaServerEpisode>> =
        JellyfinClient.getEpisodes(session.toJellyfinSession(), seriesId, seasonId)

    /**
     * Continue watching uses a separate client and a resume-item mapping that keeps positions and
     * run times in ticks.
     */
    override suspend fun getContinueWatching(
        session: MediaServerSession,
        limit: Int,
    ): Result<List<MediaServerResumeItem>> =
        JellyfinContinueWatchingClient.getContinueWatching(session.toJellyfinSession(), limit)
            .map { items -> items.map { it.toMediaServerResumeItem() } }

    /**
     * Collections are returned as the client gives them, and getCollectionItems hands the same
     * generic collection object back to the client unconverted.
     */
    override suspend fun getCollections(session: MediaServerSession): Result<List<MediaServerCollection>> =
        JellyfinClient.getCollections(session.toJellyfinSession())

    override suspend fun getCollectionItems(
        session: MediaServerSession,
        collection: MediaServerCollection,
    ): Result<List<MediaServerMediaItem>> =
        JellyfinClient.getCollectionItems(session.toJellyfinSession(), collection)
            .map { items -> items.map { it.toMediaServerMediaItem() } }

    override suspend fun getFavourites(
        session: MediaServerSession,
        limit: Int,
    ): Result<List<MediaServerMediaItem>> =
        JellyfinClient.getFavourites(session.toJellyfinSession(), limit)
            .map { items -> items.map { it.toMediaServerMediaItem() } }

    /**
     * The Result<Unit> from the client is returned unchanged, so success or failure is exactly the
     * client's.
     */
    override suspend fun setFavourite(
        session: MediaServerSession,
        itemId: String,
        favourite: Boolean,
    ): Result<Unit> =
        JellyfinClient.setFavourite(session.toJellyfinSession(), itemId, favourite)

    override suspend fun getHomeArtworkItems(
        session: MediaServerSession,
        limit: Int,
    ): Result<List<MediaServerMediaItem>> =
        JellyfinClient.getHomeArtworkItems(session.toJellyfinSession(), limit)
            .map { items -> items.map { it.toMediaServerMediaItem() } }

    override suspend fun getRecentlyAdded(
        session: MediaServerSession,
        limit: Int,
    ): Result<List<MediaServerMediaItem>> =
        JellyfinClient.getRecentlyAdded(session.toJellyfinSession(), limit)
            .map { items -> items.map { it.toMediaServerMediaItem() } }

    override suspend fun getNextUp(
        session: MediaServerSession,
        limit: Int,
    ): Result<List<MediaServerMediaItem>> =
        JellyfinClient.getNextUp(session.toJellyfinSession(), limit)
            .map { items -> items.map { it.toMediaServerMediaItem() } }

    /**
     * Search goes through BelvaLinSearchClient instead of JellyfinClient, but its results are
     * mapped to MediaServerMediaItem in the same way as the other lists.
     */
    override suspend fun search(
        session: MediaServerSession,
        query: String,
    ): Result<List<MediaServerMediaItem>> =
        BelvaLinSearchClient.searchJellyfin(session.toJellyfinSession(), query)
            .map { items -> items.map { it.toMediaServerMediaItem() } }

    /**
     * Not suspending; a null URL comes straight from JellyfinClient.buildImageUrl, and the width
     * and quality values are forwarded as given.
     */
    override fun buildImageUrl(
        session: MediaServerSession,
        itemId: String,
        imageType: String,
        imageTag: String?,
        maxWidth: Int,
        quality: Int,
    ): String? =
        JellyfinClient.buildImageUrl(
            session = session.toJellyfinSession(),
            itemId = itemId,
            imageType = imageType,
            imageTag = imageTag,
            maxWidth = maxWidth,
            quality = quality,
        )

    /**
     * The URL is built by JellyfinPlayback from the converted session and the item id alone.
     */
    override fun buildDirectStreamUrl(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String,
    ): String =
        JellyfinPlayback.buildDirectStreamUrl(session.toJellyfinSession(), itemId)

    /**
     * Fire-and-forget: none of the three report methods suspends or returns a result, so callers
     * cannot see whether a report reached the server. Positions are passed in milliseconds while
     * the playback item carries ticks.
     */
    override fun reportPlaybackStart(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
    ) {
        JellyfinPlayback.reportPlaybackStart(
            session = session.toJellyfinSession(),
            item = item.toJellyfinPlaybackItem(),
            playSessionId = playSessionId,
            positionMs = positionMs,
        )
    }

    /**
     * Converts the session and item afresh on every progress report, so frequent calls repeat the
     * provider check each time.
     */
    override fun reportPlaybackProgress(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        paused: Boolean,
    ) {
        JellyfinPlayback.reportPlaybackProgress(
            session = session.toJellyfinSession(),
            item = item.toJellyfinPlaybackItem(),
            playSessionId = playSessionId,
            positionMs = positionMs,
            paused = paused,
        )
    }

    /**
     * The failed flag is forwarded as is, alongside the final position in milliseconds.
     */
    override fun reportPlaybackStopped(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        failed: Boolean,
    ) {
        JellyfinPlayback.reportPlaybackStopped(
            session = session.toJellyfinSession(),
            item = item.toJellyfinPlaybackItem(),
            playSessionId = playSessionId,
            positionMs = positionMs,
            failed = failed,
        )
    }
}

/**
 * Hard-codes the provider as JELLYFIN and copies the six session fields unchanged, so
 * toJellyfinSession on the result returns an equal set of values.
 */
fun JellyfinSession.toMediaServerSession(): MediaServerSession =
    MediaServerSession(
        provider = MediaServerProviderType.JELLYFIN,
        serverUrl = serverUrl,
        userId = userId,
        userName = userName,
        accessToken = accessToken,
        deviceId = deviceId,
        serverId = serverId,
    )

fun MediaServerSession.toJellyfinSession(): JellyfinSession {
    // The IllegalArgumentException from require is raised before any client call and outside any
    // Result, so provider methods throw on a mismatched session instead of returning a failure;
    // validateSession is the exception because it checks first.
    require(provider == MediaServerProviderType.JELLYFIN) { "This session is not a Jellyfin session." }
    return JellyfinSession(
        serverUrl = serverUrl,
        userId = userId,
        userName = userName,
        accessToken = accessToken,
        deviceId = deviceId,
        serverId = serverId,
    )
}

/**
 * The two library-type enums are matched by constant name via valueOf: a constant named X maps to
 * the other enum's X, and a missing name throws IllegalArgumentException.
 */
internal fun JellyfinLibrary.toMediaServerLibrary(): MediaServerLibrary =
    MediaServerLibrary(
        id = id,
        name = name,
        collectionType = collectionType,
        type = MediaServerLibraryType.valueOf(type.name),
        primaryImageTag = primaryImageTag,
    )

internal fun MediaServerLibrary.toJellyfinLibrary(): JellyfinLibrary =
    JellyfinLibrary(
        id = id,
        name = name,
        collectionType = collectionType,
        type = JellyfinLibraryType.valueOf(type.name),
        primaryImageTag = primaryImageTag,
    )

/**
 * Kind is matched by enum constant name like library types; all other fields, including tick-based
 * times and epoch-second dates, are copied without unit conversion.
 */
internal fun JellyfinMediaItem.toMediaServerMediaItem(): MediaServerMediaItem =
    MediaServerMediaItem(
        id = id,
        name = name,
        kind = MediaServerMediaKind.valueOf(kind.name),
        overview = overview,
        productionYear = productionYear,
        communityRating = communityRating,
        runTimeTicks = runTimeTicks,
        primaryImageTag = primaryImageTag,
        backdropImageTag = backdropImageTag,
        played = played,
        playbackPositionTicks = playbackPositionTicks,
        favourite = favourite,
        genres = genres,
        seriesName = seriesName,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        dateAddedEpochSeconds = dateAddedEpochSeconds,
    )

/**
 * Copies the season's id, name, index number and image tag field for field.
 */
internal fun JellyfinSeason.toMediaServerSeason(): MediaServerSeason =
    MediaServerSeason(
        id = id,
        name = name,
        indexNumber = indexNumber,
        primaryImageTag = primaryImageTag,
    )

/**
 * Unlike libraries and media items, type and imageType are copied as they are with no enum
 * conversion, so no name matching can fail here.
 */
internal fun JellyfinResumeItem.toMediaServerResumeItem(): MediaServerResumeItem =
    MediaServerResumeItem(
        id = id,
        name = name,
        type = type,
        seriesId = seriesId,
        seriesName = seriesName,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        imageType = imageType,
        imageTag = imageTag,
        backdropImageTag = backdropImageTag,
        playbackPositionTicks = playbackPositionTicks,
        runTimeTicks = runTimeTicks,
    )

/**
 * Only id, name and the two tick values are carried over; the playback reporting methods send this
 * reduced item to JellyfinPlayback.
 */
internal fun MediaServerPlaybackItem.toJellyfinPlaybackItem(): JellyfinPlaybackItem =
    JellyfinPlaybackItem(
        id = id,
        name = name,
        resumePositionTicks = resumePositionTicks,
        runTimeTicks = runTimeTicks,
    )

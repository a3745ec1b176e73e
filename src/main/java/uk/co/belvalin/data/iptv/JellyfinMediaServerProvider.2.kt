package uk.co.belvalin.data.iptv

/**
 * Maps a Jellyfin session into the provider-neutral form, tagging it as JELLYFIN so it can later
 * be converted back.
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

/**
 * Inverse of toMediaServerSession; only sessions tagged JELLYFIN are accepted.
 */
fun MediaServerSession.toJellyfinSession(): JellyfinSession {
    // Fails with IllegalArgumentException for any other provider, so a session from another server
    // type is never passed off as Jellyfin credentials.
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
 * The library type is matched by enum constant name, so both enums must declare the same names; an
 * unmatched name throws IllegalArgumentException from valueOf.
 */
internal fun JellyfinLibrary.toMediaServerLibrary(): MediaServerLibrary =
    MediaServerLibrary(
        id = id,
        name = name,
        collectionType = collectionType,
        type = MediaServerLibraryType.valueOf(type.name),
        primaryImageTag = primaryImageTag,
    )

/**
 * Same name-based enum mapping as above, in the other direction.
 */
internal fun MediaServerLibrary.toJellyfinLibrary(): JellyfinLibrary =
    JellyfinLibrary(
        id = id,
        name = name,
        collectionType = collectionType,
        type = JellyfinLibraryType.valueOf(type.name),
        primaryImageTag = primaryImageTag,
    )

/**
 * kind is mapped by enum constant name; MediaServerMediaKind must contain every JellyfinMediaKind
 * name or valueOf throws.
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

internal fun JellyfinSeason.toMediaServerSeason(): MediaServerSeason =
    MediaServerSeason(
        id = id,
        name = name,
        indexNumber = indexNumber,
        primaryImageTag = primaryImageTag,
    )

internal fun JellyfinEpisode.toMediaServerEpisode(): MediaServerEpisode =
    MediaServerEpisode(
        id = id,
        name = name,
        indexNumber = indexNumber,
        seasonNumber = seasonNumber,
        overview = overview,
        runTimeTicks = runTimeTicks,
        primaryImageTag = primaryImageTag,
        played = played,
        playbackPositionTicks = playbackPositionTicks,
    )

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
 * Only id, name, resume position and runtime carry over; playback needs nothing else.
 */
internal fun MediaServerPlaybackItem.toJellyfinPlaybackItem(): JellyfinPlaybackItem =
    JellyfinPlaybackItem(
        id = id,
        name = name,
        resumePositionTicks = resumePositionTicks,
        runTimeTicks = runTimeTicks,
    )

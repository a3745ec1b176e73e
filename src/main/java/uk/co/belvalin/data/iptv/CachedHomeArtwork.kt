/*
 * Builds the home-screen artwork choice from the cached catalogue snapshot and local stores: one
 * featured movie, one featured series, a recently watched live channel and that channel's category
 * lineup. Hidden category ids are loaded once per section and excluded from every pick. Movies and
 * series go through belvaLinFeaturedSelection with the caller's seed and previous artwork
 * identity. If there is no snapshot, the movie and series pools are empty.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import java.util.Calendar

suspend fun XtreamContentRepository.cachedHomeArtwork(
    context: Context,
    session: XtreamSession,
    seed: Long,
    previousMovieArtwork: String?,
    previousSeriesArtwork: String?,
): XtreamContentRepository.HomeArtworkSelection {
    val snapshot = XtreamContentRepository.loadSnapshot(context, session)
    val categories = BelvaLinIptvCategoryStore(context)
    val hiddenMovieCategories = categories.load(session, BelvaLinIptvCategorySection.MOVIES).hiddenIds
    val hiddenSeriesCategories = categories.load(session, BelvaLinIptvCategorySection.SERIES).hiddenIds
    val hiddenLiveCategories = categories.load(session, BelvaLinIptvCategorySection.LIVE_TV).hiddenIds
    // Recent channels in hidden live categories are dropped here, so the no-cache fallback below
    // cannot return them either.
    val recentLive = BelvaLinRecentChannelStore(context)
        .load(session)
        .filterNot { it.categoryId in hiddenLiveCategories }
    val recentIds = recentLive.map { it.id }.toSet()
    // Stays null when there is no snapshot. The featured-channel step uses that null to tell "no
    // cache" apart from "no recent channel in the lineup".
    val liveChannelsById = snapshot?.liveStreams
        ?.filter { it.id in recentIds && it.categoryId !in hiddenLiveCategories }
        ?.associateBy { it.id }
    // Prefer the most recent channel still present in the cached lineup; without a cache, take the most recent one.
    val featuredChannel = recentLive.firstNotNullOfOrNull { recent ->
        liveChannelsById?.get(recent.id)
    } ?: if (liveChannelsById == null) recentLive.firstOrNull() else null
    // This is the featured channel's whole category from the snapshot. It falls back to just that
    // channel when the snapshot has none, and is empty when there is no featured channel.
    val epgChannels = featuredChannel?.let { channel ->
        snapshot?.liveStreams?.filter { it.categoryId == channel.categoryId }
            ?.takeIf { it.isNotEmpty() } ?: listOf(channel)
    }.orEmpty()
    // The current calendar year is shared by both selections for comparison with each title's
    // derived release year.
    val releaseYear = Calendar.getInstance().get(Calendar.YEAR)
    return XtreamContentRepository.HomeArtworkSelection(
        movie = belvaLinFeaturedSelection(
            items = snapshot?.movies.orEmpty(),
            seed = seed,
            eligible = { it.posterUrl?.isNotBlank() == true && it.categoryId !in hiddenMovieCategories },
            rating = { it.rating },
            currentYear = releaseYear,
            releaseYear = { belvaLinArtworkReleaseYear(it.releaseDate, it.year, it.name) },
            previousIdentity = previousMovieArtwork,
            identity = { it.posterUrl.orEmpty() },
        ),
        series = belvaLinFeaturedSelection(
            items = snapshot?.series.orEmpty(),
            seed = seed xor 0x534552494553L,
            eligible = { (!it.coverUrl.isNullOrBlank() || !it.backdropUrl.isNullOrBlank()) && it.categoryId !in hiddenSeriesCategories },
            rating = { it.rating },
            currentYear = releaseYear,
            releaseYear = { belvaLinArtworkReleaseYear(it.releaseDate, null, it.name) },
            previousIdentity = previousSeriesArtwork,
            identity = { it.coverUrl?.takeIf(String::isNotBlank) ?: it.backdropUrl.orEmpty() },
        ),
        recentChannel = featuredChannel,
        liveChannelGroup = epgChannels,
    )
}

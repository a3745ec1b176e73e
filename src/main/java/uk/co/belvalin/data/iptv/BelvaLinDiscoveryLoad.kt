/*
 * Gathers discovery inputs from an IPTV session and a media server session, then passes them to
 * BelvaLinDiscoveryAssembly to build the result. discoverAll picks signals from liked and saved
 * entries that belong to the two active sources. It starts the movie, series and server loads
 * concurrently and drops hidden categories. It then turns catalogue items that match a signal into
 * fallback candidates through the three builders below. Assembly runs on Dispatchers.Default.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.discoverAll(
    iptv: XtreamSession?,
    server: MediaServerSession?,
    preferences: BelvaLinDiscoveryPreferences,
    saved: List<BelvaLinWatchlistEntry>,
    context: Context,
    moviesAllowed: Boolean,
    seriesAllowed: Boolean,
    refresh: Boolean,
    includeSaved: Boolean
): BelvaLinDiscoveryResult {
    val iptvSource = iptv?.let(::belvaLinWatchlistSource)
    val serverSource = server?.let(::belvaLinWatchlistSource)
    // Liked entries come first, so when the same key is also saved, distinctBy keeps the liked
    // copy. Only entries from the current sources survive, and at most 40 are kept.
    val signals = (preferences.liked + saved).distinctBy { it.key }.filter { entry ->
        entry.sourceKey == iptvSource || entry.sourceKey == serverSource
    }.take(40)
    // A missing session or a disallowed section gives an empty success, not a failure, so the
    // assembly does not see it as a failed fetch.
    val moviesDeferred = async { if (iptv == null || !moviesAllowed) Result.success(emptyList()) else XtreamContentRepository.getFreshMovies(context, iptv) }
    val seriesDeferred = async { seriesRequest(iptv, seriesAllowed, context) }
    val serverItemsDeferred = async { loadServerItems(server, refresh) }
    val categoryStore = BelvaLinIptvCategoryStore(context)
    // Hidden category ids are read while the three loads are still running.
    val hiddenMovieCategories = iptv?.let { categoryStore.load(it, BelvaLinIptvCategorySection.MOVIES).hiddenIds }.orEmpty()
    val hiddenSeriesCategories = iptv?.let { categoryStore.load(it, BelvaLinIptvCategorySection.SERIES).hiddenIds }.orEmpty()
    val moviesResult = moviesDeferred.await()
    val seriesResult = seriesDeferred.await()
    val serverItemsResult = serverItemsDeferred.await()
    // The category names are fetched only after the awaits. If that fetch fails, the map is empty
    // and each candidate's categoryName becomes null.
    val movieCategories = if (iptv == null || !moviesAllowed) emptyMap() else XtreamContentRepository.getMovieCategories(context, iptv).getOrDefault(emptyList()).associate { it.id to it.name }
    val seriesCategories = if (iptv == null || !seriesAllowed) emptyMap() else XtreamContentRepository.getSeriesCategories(context, iptv).getOrDefault(emptyList()).associate { it.id to it.name }
    // A failed catalogue fetch becomes an empty list here. The Result itself is still passed on,
    // so the failure stays visible to BelvaLinDiscoveryAssembly.
    val catalogueMovies = moviesResult.getOrDefault(emptyList()).filter { movie -> movie.categoryId !in hiddenMovieCategories }
    val catalogueSeries = seriesResult.getOrDefault(emptyList()).filter { item -> item.categoryId !in hiddenSeriesCategories }
    // Only movie and series server items stay in the catalogue.
    val catalogueServer = serverItemsResult.getOrDefault(emptyList()).filter { item -> item.kind == MediaServerMediaKind.MOVIE || item.kind == MediaServerMediaKind.SERIES }
    val fallback = buildList {
        // The movie list is non-empty only when iptv is set, so iptvSource!! on the next line is
        // reached only with a session.
        val signalIds = signals.filter { it.sourceKey == iptvSource && it.kind == BelvaLinWatchlistKind.IPTV_MOVIE }.mapTo(HashSet()) { it.mediaId }
        catalogueMovies.filter { it.id in signalIds }.forEach { add(movieCandidate(iptvSource!!, movieCategories, it)) }
        val seriesIds = signals.filter { it.sourceKey == iptvSource && it.kind == BelvaLinWatchlistKind.IPTV_SERIES }.mapTo(HashSet()) { it.mediaId }
        catalogueSeries.filter { it.id in seriesIds }.forEach { add(seriesCandidate(iptvSource!!, seriesCategories, it)) }
        if (server != null) {
            // At most six server signals are matched concurrently. Awaiting in list order keeps
            // the fallback in signal order, and null or non-movie/series matches are skipped.
            signals.filter { it.sourceKey == serverSource && !it.kind.isIptv }.take(6).map { signal ->
                async { findMatchingItem(catalogueServer, server, signal) }
            }.forEach { deferred ->
                deferred.await()?.takeIf { it.kind == MediaServerMediaKind.MOVIE || it.kind == MediaServerMediaKind.SERIES }?.let { add(serverCandidate(serverSource!!, server, it)) }
            }
        }
    }
    // Null sources are passed on as empty strings.
    return withContext(Dispatchers.Default) {
        BelvaLinDiscoveryAssembly(catalogueMovies, catalogueSeries, catalogueServer, fallback, preferences, includeSaved, signals, iptvSource.orEmpty(), movieCategories, seriesCategories, serverSource.orEmpty(), server, moviesResult, seriesResult, serverItemsResult).build()
    }
}

/**
 * A rating that does not parse as a number becomes null, and an unknown category id gives a null
 * categoryName.
 */
internal fun movieCandidate(source: String, categories: Map<String, String>, movie: XtreamMovie) = BelvaLinDiscoveryCandidate(
    entry = BelvaLinWatchlistEntry(source, "IPTV", BelvaLinWatchlistKind.IPTV_MOVIE, movie.id, movie.name, movie.year),
    category = movie.categoryId, categoryName = categories[movie.categoryId], rating = movie.rating?.toDoubleOrNull())

/**
 * The year is the first four characters of releaseDate, so "2019-05-01" gives "2019". A genre of
 * "Drama / Crime|War" gives {Drama, Crime, War}.
 */
internal fun seriesCandidate(source: String, categories: Map<String, String>, series: XtreamSeries) = BelvaLinDiscoveryCandidate(
    entry = BelvaLinWatchlistEntry(source, "IPTV", BelvaLinWatchlistKind.IPTV_SERIES, series.id, series.name, series.releaseDate?.take(4)),
    genres = series.genre?.split(',', '/', '|')?.map { it.trim() }?.toSet().orEmpty(),
    category = series.categoryId, categoryName = categories[series.categoryId], rating = series.rating?.toDoubleOrNull())

/**
 * SERIES maps to SERVER_SERIES, and any other kind maps to SERVER_MOVIE. The provider's display
 * name is used as the source label.
 */
internal fun serverCandidate(source: String, session: MediaServerSession, item: MediaServerMediaItem) = BelvaLinDiscoveryCandidate(
    entry = BelvaLinWatchlistEntry(source, session.provider.displayName, if (item.kind == MediaServerMediaKind.SERIES) BelvaLinWatchlistKind.SERVER_SERIES else BelvaLinWatchlistKind.SERVER_MOVIE, item.id, item.name, item.productionYear?.toString()),
    genres = item.genres.toSet(), rating = item.communityRating, played = item.played)

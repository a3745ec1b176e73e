/*
 * Turns fetched IPTV movies, IPTV series and media-server items into discovery candidates, ranks
 * them against the seeds, and pairs each ranked entry with its source object and image. The fetch
 * results arrive twice: as lists to rank, and as Result values used only to report which providers
 * failed.
 */
package uk.co.belvalin.data.iptv

/**
 * Ranks the fetched movies, series and server items against the seeds and
 * assembles the discovery result, naming the providers whose fetch failed.
 */
internal class BelvaLinDiscoveryAssembly(
    private val movies: List<XtreamMovie>,
    private val series: List<XtreamSeries>,
    private val serverItems: List<MediaServerMediaItem>,
    private val seeds: List<BelvaLinDiscoveryCandidate>,
    private val preferences: BelvaLinDiscoveryPreferences,
    private val includeSaved: Boolean,
    private val seedReferences: List<BelvaLinWatchlistEntry>,
    private val iptvSource: String,
    private val movieCategories: Map<String, String>,
    private val seriesCategories: Map<String, String>,
    private val serverSource: String,
    private val server: MediaServerSession?,
    private val movieResponse: Result<List<XtreamMovie>>,
    private val seriesResponse: Result<List<XtreamSeries>>,
    private val serverResponse: Result<List<MediaServerMediaItem>>,
) {
    fun build(): BelvaLinDiscoveryResult {
        // Candidates are built lazily as one sequence: movies first, then series, then server
        // items. Server items yield no candidate when there is no server session.
        val candidates = movies.asSequence().map { movieCandidate(iptvSource, movieCategories, it) } +
            series.asSequence().map { seriesCandidate(iptvSource, seriesCategories, it) } +
            serverItems.asSequence().mapNotNull { item ->
                server?.let { serverCandidate(serverSource, it, item) }
            }
        // Unless saved entries are wanted, they are hidden from the results; showing them doubles
        // the pool from 60 to 120 and lets the seeds themselves be ranked.
        val ranked = rankBelvaLinDiscovery(
            candidates = candidates,
            seeds = seeds,
            excludedKeys = preferences.hidden + if (includeSaved) emptySet() else seedReferences.map(BelvaLinWatchlistEntry::key),
            limit = if (includeSaved) 120 else 60,
            includeSeeds = includeSaved,
        )
        // Only the ids of ranked IPTV entries are collected, so the lookup maps below hold just
        // the movies and series that made the cut. For a duplicate id, associateBy keeps the last
        // matching object.
        val pickedMovieIds = ranked.filter { it.candidate.entry.kind == BelvaLinWatchlistKind.IPTV_MOVIE }
            .mapTo(HashSet()) { it.candidate.entry.mediaId }
        val pickedSeriesIds = ranked.filter { it.candidate.entry.kind == BelvaLinWatchlistKind.IPTV_SERIES }
            .mapTo(HashSet()) { it.candidate.entry.mediaId }
        val pickedMovies = movies.filter { it.id in pickedMovieIds }.associateBy(XtreamMovie::id)
        val pickedSeries = series.filter { it.id in pickedSeriesIds }.associateBy(XtreamSeries::id)
        // Server items are indexed without that filter, so this map holds every fetched server
        // item.
        val pickedServerItems = serverItems.associateBy(MediaServerMediaItem::id)

        // Ranking order is kept, and each ranked entry becomes one item. The source object is null
        // when its id is missing from the lookup.
        val items = ranked.map { picked ->
            when (picked.candidate.entry.kind) {
                BelvaLinWatchlistKind.IPTV_MOVIE -> {
                    val movie = pickedMovies[picked.candidate.entry.mediaId]
                    BelvaLinDiscoveryItem(picked, movie?.posterUrl, movie = movie)
                }
                BelvaLinWatchlistKind.IPTV_SERIES -> {
                    val show = pickedSeries[picked.candidate.entry.mediaId]
                    BelvaLinDiscoveryItem(picked, show?.coverUrl, series = show)
                }
                else -> {
                    // Every kind other than IPTV movie or series is handled here as a server item.
                    val item = pickedServerItems[picked.candidate.entry.mediaId]
                    // The image URL depends only on the session and the media id, so it is set
                    // whenever a session exists, even when the item lookup returned null.
                    val image = server?.let { MediaServerClient.buildImageUrl(it, picked.candidate.entry.mediaId) }
                    BelvaLinDiscoveryItem(picked, image, server = item)
                }
            }
        }
        // Either a failed movie fetch or a failed series fetch adds the single label "IPTV", since
        // the set keeps one copy.
        val temporary = buildSet {
            if (movieResponse.isFailure || seriesResponse.isFailure) add("IPTV")
            if (serverResponse.isFailure) add(server?.provider?.displayName ?: "Media Server")
        }
        return BelvaLinDiscoveryResult(items, temporary)
    }
}

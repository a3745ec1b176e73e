/*
 * Finds the live streams of an Xtream session that carry a sports fixture, working through stages
 * that cost more each time. The stages are a cached answer, team aliases matched against stream
 * names, guide data from getCachedProgrammesForStreams, a guide fetch for a ranked shortlist of
 * likely sports streams, and, if allowed, a guide fetch for every stream. Each stage that finds
 * something reports a partial Resolution through onProgress, and mergeMatches carries earlier
 * finds into later results. Only COMPLETE resolutions are written to the resolver's cache under a
 * key built from session and fixture. Early exits and failures are never cached.
 */
package uk.co.belvalin.data.sports

import android.content.Context
import kotlin.math.max
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamGuideClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.sports.SportsChannelResolver.Availability
import uk.co.belvalin.data.sports.SportsChannelResolver.Resolution
import uk.co.belvalin.data.sports.SportsChannelResolver.ScanStage

/**
 * Returns a failure only when the stream list or the provider-wide guide fetch fails; a failed
 * category or shortlist guide fetch just leaves that data empty. With allowProviderWideScan false
 * the search ends after the shortlist stage.
 */
internal suspend fun SportsChannelResolver.resolveSportsChannels(
    session: XtreamSession,
    fixture: SportsFixtureRepository.SportsFixture,
    forceRefresh: Boolean,
    context: Context,
    onProgress: suspend (Resolution) -> Unit,
    allowProviderWideScan: Boolean,
): Result<Resolution> {
    // One timestamp drives the cache freshness check, the kickoff window and the short guide
    // limit, so all three agree; later Resolutions take a fresh time for loadedAtMillis.
    val now = System.currentTimeMillis()
    val cacheKey = resolutionCacheKey(session, fixture)
    if (!forceRefresh) {
        readCachedResolution(cacheKey, now)?.let { cached ->
            return Result.success(cached.copy(fromCache = true))
        }
    } else {
        // A forced refresh drops the entry before scanning, so if this run fails, no old answer is
        // left to serve.
        synchronized(resolutionCacheLock) { resolutionCache.remove(cacheKey) }
    }

    val startedAt = System.nanoTime()
    // Only fixtures kicking off between four hours ago and one day from now are scanned.
    val windowStart = now - 4L * 60L * 60L * 1000L
    // The range is inclusive at both ends: a kickoff five hours ago is before windowStart and
    // returns OUTSIDE_GUIDE_WINDOW.
    val windowEnd = now + 24L * 60L * 60L * 1000L
    val eventInWindow = fixture.kickoffUtcMillis in windowStart..windowEnd

    // This exit comes before any network call, which is why durationMs is zero and nothing is
    // cached.
    if (!eventInWindow) {
        return Result.success(
            Resolution(
                fixture = fixture,
                matches = emptyList(),
                scannedChannels = 0,
                epgChannels = 0,
                availability = Availability.OUTSIDE_GUIDE_WINDOW,
                loadedAtMillis = now,
                durationMs = 0L,
            )
        )
    }

    // The return inside getOrElse leaves the whole function with the repository's failure.
    val allLiveStreams = XtreamContentRepository.getAllLiveStreams(context, session).getOrElse { throwable ->
        return Result.failure(throwable)
    }

    // An empty catalogue is a READY answer with no matches, not an error.
    if (allLiveStreams.isEmpty()) {
        val empty = Resolution(
            fixture = fixture,
            matches = emptyList(),
            scannedChannels = 0,
            epgChannels = 0,
            availability = Availability.READY,
            loadedAtMillis = now,
            durationMs = elapsedMillis(startedAt),
        )
        return Result.success(empty)
    }

    // If the category fetch fails, every stream is filtered and ranked with no category name; with
    // duplicate ids, associate keeps the last name.
    val categoryNames = XtreamContentRepository.getLiveCategories(context, session)
        .getOrElse { emptyList() }
        .associate { it.id to it.name }
    val homeAliases = teamAliases(fixture.homeTeam, fixture.homeAbbreviation)
    val awayAliases = teamAliases(fixture.awayTeam, fixture.awayAbbreviation)
    // These matches use stream names and aliases alone, so they can be reported before any guide
    // data arrives.
    val directMatches = directStreamMatches(allLiveStreams, fixture, homeAliases, awayAliases)
    if (directMatches.isNotEmpty()) {
        onProgress(
            Resolution(
                fixture = fixture,
                matches = directMatches,
                scannedChannels = allLiveStreams.size,
                epgChannels = 0,
                availability = Availability.READY,
                loadedAtMillis = System.currentTimeMillis(),
                durationMs = elapsedMillis(startedAt),
                scanStage = ScanStage.TARGETED,
                targetedChannels = allLiveStreams.size,
            ),
        )
    }

    val cachedProgrammes = XtreamGuideClient.getCachedProgrammesForStreams(context, session, allLiveStreams)
    val cachedMatches = matchStreamsToFixture(allLiveStreams, cachedProgrammes, fixture)
    val cachedResults = mergeMatches(directMatches, cachedMatches.matches)
    val guideChannelCount = cachedMatches.channelsWithGuideCount
    // The test is on cachedMatches rather than cachedResults, so direct matches alone do not
    // trigger a second identical report.
    if (cachedMatches.matches.isNotEmpty()) {
        onProgress(
            Resolution(
                fixture = fixture,
                matches = cachedResults,
                scannedChannels = allLiveStreams.size,
                epgChannels = guideChannelCount,
                availability = Availability.READY,
                loadedAtMillis = System.currentTimeMillis(),
                durationMs = elapsedMillis(startedAt),
                scanStage = ScanStage.TARGETED,
                targetedChannels = allLiveStreams.size,
            ),
        )
    }

    // Only streams that isLikelySportsStream accepts enter the shortlist; distinctBy keeps the
    // first stream for each id.
    val scanWhitelist = allLiveStreams.mapNotNull { stream ->
        val categoryText = categoryNames[stream.categoryId].orEmpty()
        val sportsFence = isLikelySportsStream(stream, categoryText, homeAliases, awayAliases)
        stream.takeIf { sportsFence }
    }.distinctBy { it.id }

    // Sorting first lets buildTargetedFastStreams take the highest-ranked candidates when it trims
    // the list.
    val scoredPrimary = scanWhitelist
        .sortedWith(DiscoveryPriorityComparator(categoryNames, homeAliases, awayAliases))

    // Streams already matched by name are passed as exclusions so the guide fetch is not spent on
    // them.
    val excludedIds = directMatches.mapTo(LinkedHashSet()) { it.stream.id }
    val fastStreams = buildTargetedFastStreams(
        streams = scoredPrimary,
        categoryNamesById = categoryNames,
        homeAliases = homeAliases,
        awayAliases = awayAliases,
        directMatchStreamIds = excludedIds,
    )

    // These start as the direct and cached matches, so a skipped or failed shortlist fetch still
    // returns them.
    var finalMatches = cachedResults
    var targetedGuideChannels = guideChannelCount
    val shortEpgLimit = shortEpgLimitForFixture(fixture.kickoffUtcMillis, now)
    if (fastStreams.isNotEmpty()) {
        // The callback re-matches each partial batch and reports it merged with cachedResults, so
        // the caller sees matches before the fetch ends; its epgChannels adds the partial guide
        // count to the cached one.
        val fastProgrammes = XtreamGuideClient.getProgrammesForStreams(
            context,
            session,
            fastStreams,
            forceRefresh,
            false,
            shortEpgLimit,
            1,
            true
        ) { partialProgrammes, _, _ ->
            val partialMatch = matchStreamsToFixture(fastStreams, partialProgrammes, fixture)
            if (partialMatch.matches.isNotEmpty()) {
                onProgress(
                    Resolution(
                        fixture = fixture,
                        matches = mergeMatches(
                            cachedResults,
                            expandEquivalentGuideMatches(partialMatch.matches, allLiveStreams),
                        ),
                        scannedChannels = allLiveStreams.size,
                        epgChannels = guideChannelCount + partialMatch.channelsWithGuideCount,
                        availability = Availability.READY,
                        loadedAtMillis = System.currentTimeMillis(),
                        durationMs = elapsedMillis(startedAt),
                        scanStage = ScanStage.TARGETED,
                        targetedChannels = fastStreams.size,
                    ),
                )
            }
        }.getOrNull()
        // getOrNull turned a failed fetch into null, leaving finalMatches and
        // targetedGuideChannels at their cached values.
        if (fastProgrammes != null) {
            val targetedMatch = matchStreamsToFixture(fastStreams, fastProgrammes, fixture)
            // Matches found in the shortlist are expanded across the full stream list, so streams
            // outside the shortlist can be added too.
            val expandedMatches = expandEquivalentGuideMatches(targetedMatch.matches, allLiveStreams)
            finalMatches = mergeMatches(cachedResults, expandedMatches)
            targetedGuideChannels = guideChannelCount + targetedMatch.channelsWithGuideCount
        }
    }

    // In targeted mode scannedChannels reports the shortlist size, not the whole catalogue.
    if (finalMatches.isNotEmpty() && !allowProviderWideScan) {
        val targetedResolution = Resolution(
            fixture = fixture,
            matches = finalMatches,
            scannedChannels = fastStreams.size,
            epgChannels = targetedGuideChannels,
            availability = Availability.READY,
            loadedAtMillis = System.currentTimeMillis(),
            durationMs = elapsedMillis(startedAt),
            scanStage = ScanStage.COMPLETE,
            targetedChannels = fastStreams.size,
        )
        writeCachedResolution(cacheKey, targetedResolution)
        return Result.success(targetedResolution)
    }

    // An empty targeted result is still cached, so a later call without forceRefresh may get this
    // empty answer instead of a rescan.
    if (!allowProviderWideScan) {
        val emptyResolution = Resolution(
            fixture = fixture,
            matches = emptyList(),
            scannedChannels = fastStreams.size,
            epgChannels = targetedGuideChannels,
            availability = Availability.READY,
            loadedAtMillis = System.currentTimeMillis(),
            durationMs = elapsedMillis(startedAt),
            scanStage = ScanStage.COMPLETE,
            targetedChannels = fastStreams.size,
        )
        writeCachedResolution(cacheKey, emptyResolution)
        return Result.success(emptyResolution)
    }

    // Announces the provider-wide stage with the matches so far, before the slowest fetch begins.
    onProgress(
        Resolution(
            fixture = fixture,
            matches = finalMatches,
            scannedChannels = fastStreams.size,
            epgChannels = targetedGuideChannels,
            availability = Availability.READY,
            loadedAtMillis = System.currentTimeMillis(),
            durationMs = elapsedMillis(startedAt),
            scanStage = ScanStage.PROVIDER_WIDE,
            targetedChannels = allLiveStreams.size,
        ),
    )

    // This fetch covers every stream, including those the sports filter dropped.
    val providerResult = XtreamGuideClient.getProviderProgrammesForStreams(
        context = context,
        session = session,
        streams = allLiveStreams,
        forceRefresh = forceRefresh,
    )

    // On failure the targeted matches already sent through onProgress are dropped from the return
    // value and nothing is cached. On success, max keeps epgChannels from falling below the
    // targeted count; for example, 40 targeted against 35 provider-wide reports 40.
    return providerResult.fold(
        onSuccess = { programmesByChannel ->
            val finalMatch = matchStreamsToFixture(allLiveStreams, programmesByChannel, fixture)
            val providerMatches = mergeMatches(finalMatches, finalMatch.matches)
            val resolution = Resolution(
                fixture = fixture,
                matches = providerMatches,
                scannedChannels = allLiveStreams.size,
                epgChannels = max(
                    targetedGuideChannels,
                    finalMatch.channelsWithGuideCount,
                ),
                availability = Availability.READY,
                loadedAtMillis = System.currentTimeMillis(),
                durationMs = elapsedMillis(startedAt),
                scanStage = ScanStage.COMPLETE,
                targetedChannels = allLiveStreams.size,
            )
            writeCachedResolution(cacheKey, resolution)
            Result.success(resolution)
        },
        onFailure = {
            Result.failure(it)
        },
    )
}

package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object XtreamGuideClient {
    private const val SPORTS_GUIDE_PAST_SECONDS = 6 * 60 * 60L
    private const val SPORTS_GUIDE_FUTURE_SECONDS = 48 * 60 * 60L
    private const val SPORTS_GUIDE_MIN_RENEWAL_SECONDS = 6 * 60 * 60L

    private val cacheMutex = Mutex()

    /**
     * Dedicated lock and cache for sports match guide lookups, so the 48-hour
     * XMLTV fetch is reused across lookups while it is still valid.
     */
    private val sportsGuideMutex = kotlinx.coroutines.sync.Mutex()
    @Volatile private var sportsGuideCache: GuideCache? = null

    /**
     * Fetches XMLTV programme data for [streams] over a window from six hours ago
     * to 48 hours ahead, reusing the in-memory cache while it still covers at least
     * the next six hours.
     */
    suspend fun getProviderProgrammesForStreams(
        context: Context,
        session: XtreamSession,
        streams: List<XtreamStream>,
        forceRefresh: Boolean = false,
    ): Result<Map<String, List<XtreamEpgProgramme>>> {
        // Returns early with no streams, so nothing is loaded and the cache is left alone.
        if (streams.isEmpty()) return Result.success(emptyMap())
        val sessionKey = buildSessionKey(session)
        if (forceRefresh) {
            // Clearing the field also makes concurrent unlocked readers refetch.
            sportsGuideCache = null
        }

        val now = System.currentTimeMillis() / 1000L

        // The field is read once into a local so the checks and the reuse all see the same
        // instance, even if another coroutine swaps the @Volatile field.
        var cached = sportsGuideCache
        if (cached == null ||
            cached.sessionKey != sessionKey ||
            cached.needsRefresh() ||
            cached.windowEndEpochSeconds <= now + SPORTS_GUIDE_MIN_RENEWAL_SECONDS
        ) {
            cached = null
        }

        val guide = if (cached != null) {
            Result.success(cached)
        } else {
            sportsGuideMutex.withLock {
                val fresh = sportsGuideCache
                // Re-checked under the lock because another caller may have rebuilt the cache
                // while this one waited, so only one XMLTV fetch runs for a burst of concurrent
                // lookups. forceRefresh still skips the reuse here.
                if (fresh != null &&
                    !forceRefresh &&
                    fresh.sessionKey == sessionKey &&
                    !fresh.needsRefresh() &&
                    fresh.windowEndEpochSeconds > now + SPORTS_GUIDE_MIN_RENEWAL_SECONDS
                ) {
                    Result.success(fresh)
                } else {
                    val windowStart = now - SPORTS_GUIDE_PAST_SECONDS
                    val windowEnd = now + SPORTS_GUIDE_FUTURE_SECONDS

                    // The loader runs under cacheMutex, the same lock refresh holds, so the two
                    // never load at the same time. Lock order is always sportsGuideMutex then
                    // cacheMutex.
                    val snapshotResult = cacheMutex.withLock {
                        val appContext = context.applicationContext
                        loadXmlTv(appContext, session, windowStart, windowEnd)
                    }
                    if (snapshotResult.isFailure) {
                        Result.failure<GuideCache>(
                            snapshotResult.exceptionOrNull()
                                ?: Exception("The IPTV provider TV Guide could not be loaded."),
                        )
                    } else {
                        val snapshot = snapshotResult.getOrThrow()
                        // The offset is worked out from the caller's streams, so the cached guide
                        // keeps the adjustment chosen by whichever call filled the cache.
                        val clockOffsetSeconds = detectXmlTvClockAdjustment(
                            session = session,
                            streams = streams,
                            programmesByChannelId = snapshot.programmesByChannelId,
                            channelIdByDisplayKey = snapshot.channelIdByDisplayKey,
                        )
                        // Shift every programme by the detected provider clock offset.
                        val adjustedProgrammesByChannelId = if (clockOffsetSeconds == 0L) {
                            snapshot.programmesByChannelId
                        } else {
                            snapshot.programmesByChannelId.mapValues { (_, programmes) ->
                                programmes.map { programme ->
                                    programme.copy(
                                        startEpochSeconds = programme.startEpochSeconds + clockOffsetSeconds,
                                        endEpochSeconds = programme.endEpochSeconds + clockOffsetSeconds,
                                    )
                                }
                            }
                        }
                        // The window bounds are shifted by the same offset as the programmes, so
                        // the renewal check compares against the adjusted end. For example, an
                        // offset of -3600 moves a window ending at now+172800 to now+169200.
                        GuideCache(
                            sessionKey = sessionKey,
                            loadedAtEpochMillis = System.currentTimeMillis(),
                            windowStartEpochSeconds = windowStart + clockOffsetSeconds,
                            windowEndEpochSeconds = windowEnd + clockOffsetSeconds,
                            programmesByChannelId = adjustedProgrammesByChannelId,
                            channelIdByDisplayKey = snapshot.channelIdByDisplayKey,
                        ).also { sportsGuideCache = it }
                            .let { Result.success(it) }
                    }
                }
            }
        }

        // Failures pass through unchanged. On success, the cached channel data is mapped onto the
        // streams of this call.
        return guide.fold(
            onSuccess = { guideCache ->
                Result.success(mapSnapshotToStreams(guideCache.programmesByChannelId, streams, guideCache.channelIdByDisplayKey))
            },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Shares cacheMutex with the sports lookup, so it waits for any XMLTV load in progress.
     */
    suspend fun refresh(
        context: Context,
        session: XtreamSession,
        referenceStreams: List<XtreamStream> = emptyList(),
        onProgress: ((String) -> Unit)? = null,
    ): Result<GuideCacheStatus> {
        return cacheMutex.withLock {
            val appContext = context.applicationContext
            refreshGuideLocked(
                context = appContext,
                session = session,
                referenceStreams = referenceStreams,
                onProgress = onProgress,
            ).fold(
                onSuccess = { cache -> Result.success(cache.toStatus()) },
                onFailure = { error -> Result.failure(error) },
            )
        }
    }
}

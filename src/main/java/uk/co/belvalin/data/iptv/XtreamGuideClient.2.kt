package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object XtreamGuideClient {
    @Volatile
    internal var cachedGuide: GuideCache? = null
    private val cacheMutex = Mutex()

    /**
     * Returns the programmes for [streams], keyed by stream id. Programmes come from the cached
     * guide where it has them; the remaining streams are loaded through the short EPG.
     */
    suspend fun getProgrammesForStreams(
        context: Context,
        session: XtreamSession,
        streams: List<XtreamStream>,
        forceRefresh: Boolean = false,
        preferFullEpg: Boolean = false,
        shortEpgLimit: Int = 0,
        shortEpgMaxAttempts: Int = 0,
        fastShortEpgTransport: Boolean = false,
        onProgress: (suspend (
            programmesByStreamId: Map<String, List<XtreamEpgProgramme>>,
            loadedStreams: Int,
            totalStreams: Int
        ) -> Unit)? = null
    ): Result<Map<String, List<XtreamEpgProgramme>>> {
        // An empty request returns at once without touching the cache.
        if (streams.isEmpty()) return Result.success(emptyMap())
        val appContext = context.applicationContext
        val sessionKey = buildSessionKey(session)
        val guide = try {
            cacheMutex.withLock {
                if (forceRefresh) cachedGuide = null
                if (forceRefresh) {
                    null
                } else {
                    // The in-memory guide is reused only when its session key matches; otherwise a
                    // stored candidate is loaded under the same lock, so concurrent callers load
                    // it at most once.
                    cachedGuide?.takeIf { it.sessionKey == sessionKey } ?: run {
                        val candidate = withContext(Dispatchers.IO) { loadGuideCandidate(appContext, sessionKey) }
                        candidate?.also { cachedGuide = it }
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            // The guide did not fit in memory: drop it and continue without it
            cachedGuide = null
            // Clearing the stored candidate stops the next call from loading the same oversized
            // guide and failing again.
            withContext(Dispatchers.IO) { clearGuideCandidate(appContext, sessionKey) }
            null
        }
        val guideMap = guide?.programmesByChannelId ?: emptyMap()
        val nowSeconds = System.currentTimeMillis() / 1000L
        val cachedIds = streams.asSequence()
            .filter { hasGuideProgrammes(guideMap, sessionKey, nowSeconds, it) }
            .map { it.id }
            .toSet()
        val missingStreams = streams.filter { it.id !in cachedIds }
        // Every requested stream gets an entry, empty when the guide has nothing under its cache
        // key, so callers never see a missing key.
        val results = streams.associate {
            it.id to (guideMap[streamCacheKey(it.id)] ?: emptyList())
        }.toMutableMap()
        if (cachedIds.isNotEmpty() && onProgress != null) onProgress(results.toMap(), cachedIds.size, streams.size)
        if (missingStreams.isNotEmpty()) {
            val lowMemory = isLowRamDevice(appContext)
            val categoryLoad = try {
                // Out-of-range settings are clamped, so the default 0 becomes a limit of 4 and one
                // attempt.
                val limit = shortEpgLimit.coerceIn(4, 96)
                val maxAttempts = shortEpgMaxAttempts.coerceIn(1, 3)
                // Fewer parallel short EPG requests on low-RAM devices or when the full guide is preferred
                val baseConcurrency = when {
                    preferFullEpg && lowMemory -> 1
                    preferFullEpg -> 3
                    lowMemory -> 3
                    else -> 8
                }
                loadShortEpgForStreams(
                    session = session,
                    streams = missingStreams,
                    limit = limit,
                    preferFullEpg = preferFullEpg,
                    maxAttempts = maxAttempts,
                    concurrency = baseConcurrency,
                    fastShortEpgTransport = fastShortEpgTransport,
                    onCategory = { programmesByStreamId, loadedCount, _, _ ->
                        onProgress?.invoke(results + programmesByStreamId, cachedIds.size + loadedCount, streams.size)
                    }
                )
            } catch (e: OutOfMemoryError) {
                // Streams already found in the guide are still returned; streams that were missing
                // keep empty lists.
                return Result.success(results)
            }
            val fetched = LinkedHashMap<String, List<XtreamEpgProgramme>>()
            missingStreams.forEach { stream ->
                if (stream.id in categoryLoad.successfulStreamIds) {
                    val programmes = categoryLoad.programmesByStreamId[stream.id] ?: emptyList()
                    fetched[stream.id] = programmes
                    results[stream.id] = programmes
                    rememberEmptyShortEpgResult(sessionKey, stream.id, programmes)
                }
            }
            rememberShortEpgFallback(appContext, session, missingStreams, fetched)
            return Result.success(results)
        }
        // When every stream came from the guide, the final progress call reports all streams
        // loaded.
        if (onProgress == null) return Result.success(results)
        onProgress(results.toMap(), streams.size, streams.size)
        return Result.success(results)
    }

}

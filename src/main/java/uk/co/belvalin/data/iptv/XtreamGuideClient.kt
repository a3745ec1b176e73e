/*
 * Supplies TV-guide programmes for IPTV streams from two sources: a windowed XMLTV download that
 * is parsed into programmes keyed by channel id, and per-stream full or short EPG requests whose
 * results are stored under "stream:<id>" keys in the same map. One guide for one session is held
 * in cachedGuide under cacheMutex and saved as a gzip-compressed, length-prefixed binary file
 * named by a hash of the session key. A separate sports cache keeps its own XMLTV fetch in memory
 * only. Before storing, programmes are shifted by a clock offset estimated by comparing short EPG
 * titles and start times with the XMLTV programmes. Streams are matched to XMLTV data by EPG
 * channel id, then by stream id, then by normalised display-name keys.
 */
package uk.co.belvalin.data.iptv

import android.app.ActivityManager
import android.content.Context
import android.util.Xml
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.xmlpull.v1.XmlPullParser

/**
 * refreshGuideLocked builds its window from these two values: with now = 1,000,000 the window runs
 * from 978,400 to 1,172,800 epoch seconds.
 */
private const val GUIDE_WINDOW_PAST_SECONDS = 6L * 60L * 60L
private const val GUIDE_WINDOW_FUTURE_SECONDS = 48L * 60L * 60L

/**
 * Process-wide singleton, so every caller shares the caches, the locks and the negative short EPG
 * map declared below.
 */
internal object XtreamGuideClient {
    /**
     * 384 MiB, that is 402,653,184 bytes.
     */
    private const val XMLTV_MAX_DOWNLOAD_BYTES = 384L * 1024L * 1024L
    private const val FUTURE_SECONDS = 48L * 60L * 60L
    private const val HISTORY_SECONDS = 6L * 60L * 60L
    private const val MINIMUM_FUTURE_SECONDS = 6L * 60L * 60L
    private const val REFRESH_INTERVAL_MS = 6L * 60L * 60L * 1000L
    /**
     * The first int in every cache file; readDiskCache returns null when it differs.
     */
    private const val CACHE_MAGIC = 0x4D484750 // MHGP
    /**
     * The second int in the cache file; readDiskCache rejects a file with any other version
     * instead of trying to read a different layout.
     */
    private const val CACHE_VERSION = 9
    /**
     * The same directory name that cacheFile creates under filesDir.
     */
    private const val CACHE_DIRECTORY = "belvalin_epg"
    private const val XMLTV_MAX_ATTEMPTS = 3
    private const val XMLTV_RETRY_BASE_DELAY_MS = 700L
    private const val SHORT_EPG_BATCH_SIZE = 8
    private const val SHORT_EPG_LOW_RAM_BATCH_SIZE = 3
    private const val SHORT_EPG_REFRESH_AHEAD_SECONDS = 4L * 60L * 60L
    private const val SHORT_EPG_EMPTY_RETRY_MS = 60L * 60L * 1000L
    private const val SHORT_EPG_MAX_ATTEMPTS = 3
    private const val SHORT_EPG_RETRY_DELAY_MS = 250L
    private const val FULL_EPG_BATCH_SIZE = 3
    private const val FULL_EPG_LOW_RAM_BATCH_SIZE = 1

    /**
     * All four formatters are non-lenient and use Locale.US, so parseXmlTvDate rejects
     * out-of-range fields such as a thirteenth month instead of rolling them over.
     */
    private val formatterWithSecondsAndZone = xmlTvFormatter("yyyyMMddHHmmss Z")
    private val formatterMinutesAndZone = xmlTvFormatter("yyyyMMddHHmm Z")
    /**
     * The zone-less formatters read times in the formatter's own time zone, which is the default
     * zone when the formatter is created.
     */
    internal val formatterWithSeconds = xmlTvFormatter("yyyyMMddHHmmss")
    internal val formatterMinutes = xmlTvFormatter("yyyyMMddHHmm")

    /**
     * OkHttp applies the five-minute read timeout to each socket read, not to the whole body, so a
     * slow guide download can run longer as long as bytes keep arriving.
     */
    internal val xmlTvClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()

    /**
     * Guards cachedGuide replacement and cache-file writes; refresh, refreshIfNeeded and
     * getGuideSnapshot call refreshGuideLocked only while holding it. A kotlinx Mutex is not
     * reentrant, so code holding it must not call a method that locks it again.
     */
    private val cacheMutex = Mutex()
    /**
     * Holds at most one guide, for one session key; loading another session's guide replaces it.
     */
    @Volatile internal var cachedGuide: GuideCache? = null
    /**
     * refreshGuideLocked resets this value and its session key to null after each successful guide
     * build.
     */
    @Volatile private var runtimeAdjustmentSeconds: Long? = null
    @Volatile private var runtimeAdjustmentSessionKey: String? = null
    /**
     * Maps "sessionKey|streamId" to the time in milliseconds at which that stream's short EPG came
     * back empty; isShortEpgEntryUsable honours an entry for one hour, and a later non-empty
     * result removes it.
     */
    private val emptyShortEpgObservedAtMillis = ConcurrentHashMap<String, Long>()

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
        // Returning here skips both the cache lookup and the progress callback.
        if (streams.isEmpty()) return Result.success(emptyMap())
        val appContext = context.applicationContext
        // The same key ties the in-memory guide, the disk file and the negative-result map to this
        // server and user.
        val sessionKey = buildSessionKey(session)
        val guide = try {
            // The cache is resolved under cacheMutex so that a concurrent refresh cannot swap
            // cachedGuide between the session check and the assignment.
            cacheMutex.withLock {
                // A forced refresh drops the memory guide and skips the disk, so every stream
                // below counts as missing and is fetched again.
                if (forceRefresh) cachedGuide = null
                if (forceRefresh) {
                    null
                } else {
                    // The memory guide is used only when its session matches; otherwise a disk
                    // candidate for this session is read and, if present, becomes the memory
                    // guide.
                    cachedGuide?.takeIf { it.sessionKey == sessionKey } ?: run {
                        val candidate = withContext(Dispatchers.IO) { readDiskCacheCandidate(appContext, sessionKey) }
                        candidate?.also { cachedGuide = it }
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            // The guide did not fit in memory: drop it and continue without it
            cachedGuide = null
            // The cache file is removed as well, so the next call does not load the same oversized
            // guide again.
            withContext(Dispatchers.IO) { deleteDiskCacheResult(appContext, sessionKey) }
            null
        }
        val guideMap = guide?.programmesByChannelId ?: emptyMap()
        val nowSeconds = System.currentTimeMillis() / 1000L
        // A stream counts as cached only through its own "stream:<id>" entry, never through XMLTV
        // channel ids. With now = 100,000, a list whose latest end is 114,400 is not enough,
        // because the end must be later than now + 14,400; an empty list counts only while its
        // empty result is less than an hour old.
        val cachedIds = streams.asSequence()
            .filter { hasGuideProgrammes(guideMap, sessionKey, nowSeconds, it) }
            .map { it.id }
            .toSet()
        val missingStreams = streams.filter { it.id !in cachedIds }
        // Every requested id gets an entry, including stale cached lists or empty lists, so the
        // result has the same keys whatever the fetches below return.
        val results = streams.associate {
            it.id to (guideMap[streamCacheKey(it.id)] ?: emptyList())
        }.toMutableMap()
        // Lets the caller show cached programmes before any network request starts.
        if (cachedIds.isNotEmpty() && onProgress != null) onProgress(results.toMap(), cachedIds.size, streams.size)
        if (missingStreams.isNotEmpty()) {
            val lowMemory = isLowRamDevice(appContext)
            val categoryLoad = try {
                // Zero defaults become the lowest values: a limit of 0 becomes 4 and 200 becomes
                // 96, and 0 attempts becomes 1.
                val limit = shortEpgLimit.coerceIn(4, 96)
                val maxAttempts = shortEpgMaxAttempts.coerceIn(1, 3)
                // Fewer parallel short EPG requests on low-RAM devices or when the full guide is preferred
                val baseConcurrency = when {
                    preferFullEpg && lowMemory -> 1
                    preferFullEpg -> 3
                    lowMemory -> 3
                    else -> 8
                }
                // The wrapped callback adds the fetched programmes to the cached ones, with
                // fetched lists taking priority, and offsets the count by the cached streams: with
                // 10 cached and 30 missing streams in batches of 8, the first report is 18 of 40.
                loadShortEpgForStreams(
                    session = session,
                    streams = missingStreams,
                    limit = limit,
                    preferFullEpg = preferFullEpg,
                    maxAttempts = maxAttempts,
                    batchSize = baseConcurrency,
                    fastTransport = fastShortEpgTransport,
                    onProgress = { programmesByStreamId, _, loadedCount, _ ->
                        onProgress?.invoke(results + programmesByStreamId, cachedIds.size + loadedCount, streams.size)
                    }
                )
            } catch (e: OutOfMemoryError) {
                // On memory exhaustion the call still succeeds, carrying the cached or empty lists
                // gathered so far.
                return Result.success(results)
            }
            val fetched = LinkedHashMap<String, List<XtreamEpgProgramme>>()
            // Only streams whose request succeeded overwrite their entry; a failed stream keeps
            // its earlier value and is not written to the negative cache.
            missingStreams.forEach { stream ->
                if (stream.id in categoryLoad.successfulStreamIds) {
                    val programmes = categoryLoad.programmesByStreamId[stream.id] ?: emptyList()
                    fetched[stream.id] = programmes
                    results[stream.id] = programmes
                    // An empty success starts the one-hour negative entry, and a non-empty one
                    // clears it.
                    rememberEmptyShortEpgResult(sessionKey, stream.id, programmes)
                }
            }
            // Takes cacheMutex again after the lock above was released, and merges the fetched
            // lists into the shared guide.
            rememberShortEpgFallback(appContext, session, missingStreams, fetched)
            return Result.success(results)
        }
        // Reached only when every stream was covered by the cache; the final report has the loaded
        // count equal to the total.
        if (onProgress == null) return Result.success(results)
        onProgress(results.toMap(), streams.size, streams.size)
        return Result.success(results)
    }

    // Looks the streams up in the in-memory guide, loading it for this session first if needed.
    // Any failure while loading yields an empty map.
    suspend fun getCachedProgrammesForStreams(
        context: Context,
        session: XtreamSession,
        streams: List<XtreamStream>
    ): Map<String, List<XtreamEpgProgramme>> {
        // An empty request returns before any cache or disk access.
        if (streams.isEmpty()) return emptyMap()
        val appContext = context.applicationContext
        val sessionKey = buildSessionKey(session)
        val guide = try {
            cacheMutex.withLock {
                var cache = cachedGuide
                // Also true when no guide is in memory; the disk is then read for this session.
                if (cache?.sessionKey != sessionKey) {
                    cache = withContext(Dispatchers.IO) {
                        readCachedGuide(appContext, sessionKey)
                    }
                    // A missing disk guide leaves the current memory guide in place, and this call
                    // then returns an empty map.
                    if (cache != null) {
                        cachedGuide = cache
                    }
                }
                cache
            }
        } catch (e: Exception) {
            null
        } ?: return emptyMap()
        // Only the "stream:<id>" entries are read here, so a stream covered only by an XMLTV
        // channel id or display name gets an empty list.
        return streams.associate { stream ->
            stream.id to (guide.programmesByChannelId[streamCacheKey(stream.id)].orEmpty())
        }
    }

    /**
     * Same spans as the main guide: 21,600 seconds back, 172,800 seconds ahead, and renewal once
     * fewer than 21,600 seconds remain.
     */
    private const val SPORTS_GUIDE_PAST_SECONDS = 6 * 60 * 60L
    private const val SPORTS_GUIDE_FUTURE_SECONDS = 48 * 60 * 60L
    private const val SPORTS_GUIDE_MIN_RENEWAL_SECONDS = 6 * 60 * 60L

    /**
     * Dedicated lock and cache for sports match guide lookups, so the 48-hour
     * XMLTV fetch is reused across lookups while it is still valid.
     */
    private val sportsGuideMutex = Mutex()
    /**
     * Holds programmes that are already shifted by the detected clock offset; in the code shown it
     * is assigned in memory and never written to disk.
     */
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
        // Returns before forceRefresh can clear the sports cache.
        if (streams.isEmpty()) return Result.success(emptyMap())
        val sessionKey = buildSessionKey(session)
        if (forceRefresh) {
            sportsGuideCache = null
        }

        val now = System.currentTimeMillis() / 1000L

        // A check without the lock, for the common case of a valid cache. Because needsRefresh
        // applies the six-hour age limit, a guide is reused for at most six hours, well before the
        // 42 hours after which its end would fall within 21,600 seconds of now.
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
            // The conditions are checked again under the lock, so callers that queued behind a
            // download reuse its result instead of downloading again.
            sportsGuideMutex.withLock {
                val fresh = sportsGuideCache
                if (fresh != null &&
                    !forceRefresh &&
                    fresh.sessionKey == sessionKey &&
                    !fresh.needsRefresh() &&
                    fresh.windowEndEpochSeconds > now + SPORTS_GUIDE_MIN_RENEWAL_SECONDS
                ) {
                    Result.success(fresh)
                } else {
                    // The window is built from the time read before the lock was taken.
                    val windowStart = now - SPORTS_GUIDE_PAST_SECONDS
                    val windowEnd = now + SPORTS_GUIDE_FUTURE_SECONDS

                    // Locks are taken in the order sportsGuideMutex, then cacheMutex; code that
                    // holds cacheMutex must not then wait for sportsGuideMutex, or two callers
                    // could block each other.
                    val snapshotResult = cacheMutex.withLock {
                        val appContext = context.applicationContext
                        loadXmlTv(appContext, session, windowStart, windowEnd)
                    }
                    // A failure without an exception still yields a failure, with a fixed message.
                    if (snapshotResult.isFailure) {
                        Result.failure<GuideCache>(
                            snapshotResult.exceptionOrNull()
                                ?: Exception("The IPTV provider TV Guide could not be loaded."),
                        )
                    } else {
                        val snapshot = snapshotResult.getOrThrow()
                        // The offset is estimated only from the caller's streams, so different
                        // stream lists can give different offsets for the same download.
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
                            // With an offset of -3,600, a programme from 36,000 to 39,600 becomes
                            // 32,400 to 36,000.
                            snapshot.programmesByChannelId.mapValues { (_, programmes) ->
                                programmes.map { programme ->
                                    programme.copy(
                                        startEpochSeconds = programme.startEpochSeconds + clockOffsetSeconds,
                                        endEpochSeconds = programme.endEpochSeconds + clockOffsetSeconds,
                                    )
                                }
                            }
                        }
                        // The window is shifted by the same offset, so later coverage checks
                        // compare it against the shifted programme times.
                        GuideCache(
                            sessionKey = sessionKey,
                            loadedAtMillis = System.currentTimeMillis(),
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

        // No xmlAdjustmentSeconds is passed, so the offset is not applied a second time.
        return guide.fold(
            onSuccess = { guideCache ->
                Result.success(mapSnapshotToStreams(guideCache.programmesByChannelId, streams, guideCache.channelIdByDisplayKey))
            },
            onFailure = { Result.failure(it) },
        )
    }

    suspend fun refresh(
        context: Context,
        session: XtreamSession,
        referenceStreams: List<XtreamStream> = emptyList(),
        onProgress: ((String) -> Unit)? = null,
    ): Result<GuideCacheStatus> {
        // The lock is held through the whole download and matching, so other callers that need
        // cacheMutex wait until the refresh finishes.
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
    suspend fun refreshIfNeeded(
        context: Context,
        session: XtreamSession,
    ): Result<GuideCacheStatus> = cacheMutex.withLock {
        val appContext = context.applicationContext
        val sessionKey = buildSessionKey(session)
        // A disk guide for this session becomes the memory guide even when it turns out to need a
        // refresh, so it can serve as the fallback below.
        val current = findUsableMemoryCache(sessionKey)
            ?: withContext(Dispatchers.IO) { readDiskCache(appContext, sessionKey) }?.also { cached ->
                cachedGuide = cached
            }

        // A guide younger than six hours whose window still covers the next six hours is returned
        // without any network request.
        if (current != null && !current.needsRefresh()) {
            return@withLock Result.success(current.toStatus())
        }

        // With no reference streams, the provider's live stream list is used only to estimate the
        // clock offset, and no short EPG fallback runs.
        refreshGuideLocked(appContext, session, emptyList())
            .recoverCatching { error ->
                // Keep the older guide when the refresh fails but its window is still usable.
                if (current == null || !current.isWindowUsable()) throw error
                // The older guide is returned as a success, and its status still reports
                // needsRefresh.
                current
            }
            .map { it.toStatus() }
    }

    suspend fun getCacheStatus(
        context: Context,
        session: XtreamSession,
    ): GuideCacheStatus? = withContext(Dispatchers.IO) {
        readCacheStatus(session, context)
    }

    private suspend fun getGuideSnapshot(
        context: Context,
        session: XtreamSession,
        forceRefresh: Boolean,
        referenceStreams: List<XtreamStream> = emptyList(),
    ): Result<GuideCache> {
        val sessionKey = buildSessionKey(session)
        // A check without the lock first; the same check is repeated under the lock in case
        // another caller has just refreshed.
        if (!forceRefresh) {
            val current = findUsableMemoryCache(sessionKey)
            if (current != null) return Result.success(current)
        }

        cacheMutex.withLock {
            if (!forceRefresh) {
                val current = findUsableMemoryCache(sessionKey)
                if (current != null) return Result.success(current)

                // A stored guide is accepted when its window is usable, even if it is older than
                // the six-hour limit that needsRefresh applies.
                val stored = withContext(Dispatchers.IO) { readGuideSnapshot(context, sessionKey) }
                if (stored != null && stored.isWindowUsable()) {
                    cachedGuide = stored
                    return Result.success(stored)
                }
            }
            // The provider's live stream list takes priority here; the caller's streams are used
            // only when that list is empty or the request failed.
            return refreshGuideLocked(
                context = context.applicationContext,
                session = session,
                referenceStreams = XtreamClient.getLiveStreams(session, null).getOrNull().orEmpty().ifEmpty { referenceStreams },
            )
        }
    }

    /*
     * Rebuilds the cached TV guide for a session: fetches the XMLTV snapshot, applies any clock offset,
     * matches programmes to streams, falls back to short EPG for unmatched streams, then saves the result.
     */
    private suspend fun refreshGuideLocked(
        context: Context,
        session: XtreamSession,
        referenceStreams: List<XtreamStream>,
        onProgress: ((String) -> Unit)? = null,
    ): Result<GuideCache> {
        // With now = 2,000,000 the requested window is 1,978,400 to 2,172,800.
        val nowSeconds = System.currentTimeMillis() / 1_000L
        val windowStart = nowSeconds - GUIDE_WINDOW_PAST_SECONDS
        val windowEnd = nowSeconds + GUIDE_WINDOW_FUTURE_SECONDS
        val sessionKey = buildSessionKey(session)

        onProgress?.invoke("Downloading TV Guide…")
        val applicationContext = context.applicationContext
        // An XMLTV failure does not stop the refresh: the snapshot is treated as empty and the
        // error is kept for the case where short EPG also yields nothing.
        val xmlResult = loadXmlTv(applicationContext, session, windowStart, windowEnd)
        val xmlFailure = xmlResult.exceptionOrNull()
        val xmlSnapshot = xmlResult.getOrNull()
        val xmlProgrammesByChannelId = xmlSnapshot?.programmesByChannelId.orEmpty()
        val channelIdByDisplayKey = xmlSnapshot?.channelIdByDisplayKey.orEmpty()
        // Without reference streams, the provider's live stream list is used to detect the clock offset.
        val streamsToFill = referenceStreams.ifEmpty {
            XtreamClient.getLiveStreams(session, null).getOrNull().orEmpty()
        }
        val streamClockAdjustment = detectXmlTvClockAdjustment(
            session = session,
            streams = streamsToFill,
            programmesByChannelId = xmlProgrammesByChannelId,
            channelIdByDisplayKey = channelIdByDisplayKey,
        )
        // A zero offset keeps the parsed map as it is, without copying programmes.
        val programmesByChannelId = if (streamClockAdjustment == 0L) {
            xmlProgrammesByChannelId
        } else {
            xmlProgrammesByChannelId.mapValues { (_, programmes) ->
                programmes.map { programme ->
                    programme.copy(
                        startEpochSeconds = programme.startEpochSeconds + streamClockAdjustment,
                        endEpochSeconds = programme.endEpochSeconds + streamClockAdjustment,
                    )
                }
            }
        }
        // The stored window moves with the programmes, so isWindowUsable checks it against the
        // shifted times.
        val adjustedWindowStart = windowStart + streamClockAdjustment
        val adjustedWindowEnd = windowEnd + streamClockAdjustment

        onProgress?.invoke("Matching TV Guide…")
        // A stream is missing when, after the offset is applied, no XMLTV programmes resolve by
        // EPG channel id, stream id or display name.
        val missingStreams = referenceStreams
            .distinctBy(XtreamStream::id)
            .filterNot { stream ->
                resolveXmlProgrammesForStream(
                    snapshot = programmesByChannelId,
                    stream = stream,
                    channelIdByDisplayKey = channelIdByDisplayKey,
                ).isNotEmpty()
            }
        // Streams whose EPG channel ids normalise to the same value share one key: " Arena.One "
        // and "arena.one" both become "epg:arena.one". A stream without an EPG id gets its own
        // "stream:<id>" group.
        val missingByEpgChannelId = missingStreams.groupBy { stream ->
            stream.epgChannelId
                ?.takeIf(String::isNotBlank)
                ?.let(::normaliseChannelId)
                ?.let { normalised -> "epg:$normalised" }
                ?: "stream:${stream.id}"
        }
        // One request is made for each group, for its first stream.
        val streamsNeedingShortEpg = missingByEpgChannelId.values.mapNotNull(List<XtreamStream>::firstOrNull)
        // All four progress arguments are ignored; each completed batch only repeats the matching
        // message.
        val representativeFallback: suspend (Map<String, List<XtreamEpgProgramme>>, Set<String>, Int, Int) -> Unit = { _, _, _, _ ->
            onProgress?.invoke("Matching TV Guide…")
        }
        // Runs with the defaults: limit 96, full EPG tried first, up to 3 attempts, batches of 8.
        val shortEpgResults = loadShortEpgForStreams(
            session = session,
            streams = streamsNeedingShortEpg,
            onProgress = representativeFallback,
        )
        // The representative's programmes are copied to every stream in its group; groups whose
        // request failed or came back empty add nothing.
        val shortEpgProgrammesByStreamId = missingByEpgChannelId.values
            .mapNotNull { group ->
                group.firstOrNull()
                    ?.takeIf { representative -> representative.id in shortEpgResults.successfulStreamIds }
                    ?.let { representative -> representative.id to group }
            }
            .flatMap { (representativeId, group) ->
                val programmes = shortEpgResults.programmesByStreamId[representativeId].orEmpty()
                if (programmes.isEmpty()) emptyList()
                else group.map { stream -> stream.id to programmes }
            }
            .associate { (streamId, programmes) -> streamId to programmes }

        // Short EPG lists go into the same map as the XMLTV channel ids, under "stream:<id>" keys,
        // so both kinds are saved together.
        val programmesForCache = programmesByChannelId.toMutableMap().apply {
            referenceStreams.forEach { stream ->
                val shortPrg = shortEpgProgrammesByStreamId[stream.id]
                if (!shortPrg.isNullOrEmpty()) {
                    put(streamCacheKey(stream.id), shortPrg)
                }
            }
        }

        // Fails only when every list is empty, and reports the XMLTV error when there was one.
        if (programmesForCache.values.none { it.isNotEmpty() }) {
            return Result.failure(
                xmlFailure
                    ?: Exception("The IPTV provider returned no programme information for the TV Guide."),
            )
        }

        onProgress?.invoke("Saving TV Guide…")
        val cache = GuideCache(
            sessionKey = sessionKey,
            loadedAtMillis = System.currentTimeMillis(),
            windowStartEpochSeconds = adjustedWindowStart,
            windowEndEpochSeconds = adjustedWindowEnd,
            programmesByChannelId = programmesForCache,
            channelIdByDisplayKey = channelIdByDisplayKey,
        )

        runtimeAdjustmentSessionKey = null
        runtimeAdjustmentSeconds = null

        // The disk write comes before the memory assignment, and the guide is used in memory even
        // when the write throws.
        try {
            withContext(Dispatchers.IO) {
                writeDiskCache(context, cache)
            }
        } catch (e: Exception) {
            // Saving is best-effort; the in-memory guide is still used.
        }
        cachedGuide = cache
        return Result.success(cache)
    }
    /**
     * In seconds, 21,600 back and 172,800 ahead, for the guide that rememberShortEpgFallback
     * creates when none exists for the session.
     */
    private const val SHORT_EPG_CACHE_BACK_HOURS = 6
    private const val SHORT_EPG_CACHE_FORWARD_HOURS = 48

    /**
     * Estimates the clock offset between the short EPG and the XMLTV guide, rounded to five minutes.
     * Returns 0 when no consistent offset is found.
     */
    private suspend fun detectXmlTvClockAdjustment(
        session: XtreamSession,
        streams: List<XtreamStream>,
        programmesByChannelId: Map<String, List<XtreamEpgProgramme>>,
        channelIdByDisplayKey: Map<String, String> = emptyMap(),
    ): Long {
        // Only streams that already resolve to XMLTV programmes can be compared. They are
        // deduplicated by channel identity, so that one channel listed under several streams is
        // sampled once, and at most 24 are taken.
        val candidateStreams = streams.asSequence()
            .filter { stream -> resolveXmlProgrammesForStream(programmesByChannelId, stream, channelIdByDisplayKey).isNotEmpty() }
            .distinctBy { stream ->
                stream.epgChannelId?.takeIf { it.isNotBlank() }?.let { normaliseChannelId(it) }
                    ?: displayNameKeys(stream.name).firstOrNull()
                    ?: stream.id
            }
            .take(24)
            .toList()
        if (candidateStreams.isEmpty()) return 0L

        // Each stream runs on the IO dispatcher and contributes its most common five-minute
        // bucket, and only if it produced at least two offset samples.
        val offsets = coroutineScope {
            candidateStreams.map { stream ->
                async(Dispatchers.IO) {
                    clockOffsets(listOf(stream), session, programmesByChannelId, channelIdByDisplayKey)
                        .takeIf { it.size >= 2 }
                        ?.groupingBy { roundOffsetToFiveMinutes(it) }
                        ?.eachCount()
                        ?.maxByOrNull { it.value }
                        ?.key
                }
            }.mapNotNull { deferred -> runCatching { deferred.await() }.getOrNull() }
        }
        if (offsets.isEmpty()) return 0L
        // Ties go to the first bucket reached. With per-stream offsets [3,600, 0], both buckets
        // count once, 3,600 is chosen, only one sample agrees and two exist, so the result is 0.
        val bestOffset = offsets
            .map { roundOffsetToFiveMinutes(it) }
            .groupingBy { it }.eachCount()
            .maxByOrNull { it.value }?.key ?: return 0L
        // Agreement allows 600 seconds, two buckets: [3,600, 3,300] picks 3,600, both samples
        // agree, and the method returns 3,600.
        val matchingSamples = offsets.map { roundOffsetToFiveMinutes(it) }.count { abs(it - bestOffset) <= 600L }
        // A lone sample is accepted only when it is the only stream sampled.
        return if (matchingSamples >= 2 || (matchingSamples == 1 && offsets.size == 1)) bestOffset else 0L
    }

    /**
     * Pairs each short EPG programme with the XMLTV programme of the same title and similar length
     * whose start is closest, and returns the start differences that lie within 12 hours.
     */
    internal fun findClockOffsets(
        shortEpg: List<XtreamEpgProgramme>,
        xmlGuide: List<XtreamEpgProgramme>,
    ): List<Long> {
        val offsets = mutableListOf<Long>()
        // Each short EPG programme produces at most one offset, so repeated titles in the XMLTV
        // list do not add extra samples.
        for (programme in shortEpg) {
            val title = normaliseProgrammeTitle(programme.title)
            if (title.isBlank()) continue
            val match = xmlGuide.asSequence()
                .filter { normaliseProgrammeTitle(it.title) == title }
                .filter { candidate ->
                    val shortDuration = programme.endEpochSeconds - programme.startEpochSeconds
                    val xmlDuration = candidate.endEpochSeconds - candidate.startEpochSeconds
                    abs(xmlDuration - shortDuration) <= 15 * 60L
                }
                .minByOrNull { candidate -> abs(programme.startEpochSeconds - candidate.startEpochSeconds) }
                ?: continue
            // A positive offset means the XMLTV start is earlier: a short EPG start of 64,800
            // matched to an XMLTV start of 61,200 gives 3,600, which is added to the XMLTV times.
            val offset = programme.startEpochSeconds - match.startEpochSeconds
            // Offsets of more than 43,200 seconds either way are dropped.
            if (abs(offset) <= 12 * 60 * 60L) offsets += offset
        }
        return offsets
    }

    /**
     * "New: The News!" becomes "the news": the whole word "new" is removed, "news" is kept, and
     * punctuation collapses to single spaces.
     */
    private fun normaliseProgrammeTitle(title: String): String =
        title.lowercase(Locale.US)
            .replace(Regex("\\bnew\\b"), " ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

    /**
     * kotlin.math.round rounds halves to the even integer: 450 becomes 1.5 buckets, then 2, giving
     * 600, while 750 becomes 2.5 buckets, also 2, giving 600 as well.
     */
    private fun roundOffsetToFiveMinutes(value: Long): Long {
        val bucket = 300L
        return round(value / bucket.toDouble()).toLong() * bucket
    }

    /** Merges short EPG programmes into the cached guide and persists the cache when it changed. */
    private suspend fun rememberShortEpgFallback(
        context: Context,
        session: XtreamSession,
        streams: List<XtreamStream>,
        programmesByStreamId: Map<String, List<XtreamEpgProgramme>>,
    ) {
        // An empty map leaves the guide and the disk file untouched.
        if (programmesByStreamId.isEmpty()) return
        val sessionKey = buildSessionKey(session)
        cacheMutex.withLock {
            val nowMillis = System.currentTimeMillis()
            val nowEpochSeconds = nowMillis / 1000L
            // Without a guide for this session, a new one is started with no XMLTV channels, the
            // current time as its load time, and a window of 21,600 seconds back and 172,800
            // ahead.
            val base = cachedGuide?.takeIf { it.sessionKey == sessionKey }
                ?: GuideCache(
                    sessionKey,
                    nowMillis,
                    nowEpochSeconds - SHORT_EPG_CACHE_BACK_HOURS * 3600L,
                    nowEpochSeconds + SHORT_EPG_CACHE_FORWARD_HOURS * 3600L,
                    emptyMap(),
                    emptyMap(),
                )
            val rebuilt = base.programmesByChannelId.toMutableMap()
            // Only streams that are both listed and present in the map are written, and an
            // existing entry is replaced rather than merged.
            streams.forEach { stream ->
                if (programmesByStreamId.containsKey(stream.id)) {
                    rebuilt[streamCacheKey(stream.id)] = programmesByStreamId[stream.id] ?: emptyList()
                }
            }
            // Maps and lists are compared by content, so a merge that changes nothing skips both
            // the copy and the disk write.
            if (rebuilt != base.programmesByChannelId) {
                val updated = base.copy(programmesByChannelId = rebuilt)
                cachedGuide = updated
                try {
                    withContext(Dispatchers.IO) { writeDiskCache(context.applicationContext, updated) }
                } catch (e: Exception) {
                    // Persisting is best-effort; the in-memory cache is already updated.
                }
            }
        }
    }
    // Fetches short EPG data for the distinct streams in batches, reports progress after each batch,
    // and returns the programmes of every stream that loaded successfully.
    private suspend fun loadShortEpgForStreams(
        session: XtreamSession,
        streams: List<XtreamStream>,
        limit: Int = 96,
        preferFullEpg: Boolean = true,
        maxAttempts: Int = 3,
        batchSize: Int = 8,
        fastTransport: Boolean = false,
        onProgress: (suspend (
            programmes: Map<String, List<XtreamEpgProgramme>>,
            loadedStreamIds: Set<String>,
            completedStreams: Int,
            totalStreams: Int
        ) -> Unit)? = null
    ): ShortEpgBatchResult {
        // An empty list returns without calling onProgress.
        if (streams.isEmpty()) {
            return ShortEpgBatchResult(emptyMap(), emptySet())
        }

        val programmesByStream = linkedMapOf<String, List<XtreamEpgProgramme>>()
        val loadedStreamIds = linkedSetOf<String>()
        // Duplicate ids are requested once, and the progress totals count distinct streams.
        val uniqueStreams = streams.distinctBy { it.id }
        // Each batch is fully awaited before the next one starts, so at most batchSize requests
        // run at once: 20 streams in batches of 8 run as 8, 8 and 4.
        uniqueStreams
            .chunked(batchSize.coerceAtLeast(1))
            .forEachIndexed { index, batch ->
                coroutineScope {
                    batch.map { stream ->
                        async {
                            // Catching inside each child keeps one failed stream from failing its
                            // whole batch; the failure just leaves that id out of the result.
                            stream.id to runCatching {
                                loadShortEpgWithRetry(
                                    session = session,
                                    streamId = stream.id,
                                    limit = limit,
                                    preferFullEpg = preferFullEpg,
                                    maxAttempts = maxAttempts,
                                    fastTransport = fastTransport
                                ).getOrThrow()
                            }
                        }
                    }.awaitAll()
                }.forEach { (streamId, result) ->
                    result.onSuccess { programmes ->
                        loadedStreamIds += streamId
                        programmesByStream[streamId] = programmes
                    }
                }
                // The completed count is capped at the stream total: the third batch of 20 streams
                // reports min(24, 20) = 20. The maps are passed as copies.
                onProgress?.invoke(
                    programmesByStream.toMap(),
                    loadedStreamIds.toSet(),
                    minOf((index + 1) * batchSize.coerceAtLeast(1), uniqueStreams.size),
                    uniqueStreams.size
                )
            }

        return ShortEpgBatchResult(programmesByStream, loadedStreamIds)
    }

    /**
     * Six hours, that is 21,600,000 ms; needsRefresh compares the guide's age with it.
     */
    private const val CACHE_TTL_MILLIS = 6L * 60L * 60L * 1000L
    /**
     * isWindowUsable requires the window to reach at least this many seconds past now.
     */
    private const val GUIDE_WINDOW_SECONDS = 6L * 60L * 60L
    private const val EMPTY_SHORT_EPG_NEGATIVE_CACHE_TTL_MILLIS = 60L * 60L * 1000L

    /**
     * Loads EPG for a stream. When [preferFullEpg] is set, the full EPG is tried first and is
     * used if it still holds a programme that has not ended. Otherwise the short EPG is
     * requested up to [maxAttempts] times (clamped to 1..3), with a growing delay between
     * attempts.
     */
    internal suspend fun loadShortEpgWithRetry(
        session: XtreamSession,
        streamId: String,
        limit: Int,
        preferFullEpg: Boolean = true,
        maxAttempts: Int = 3,
        fastTransport: Boolean = false
    ): Result<List<XtreamEpgProgramme>> {
        // Holds the full EPG error, if any, so it is still reported when every short EPG attempt
        // fails without an exception.
        var lastError: Throwable? = null

        // Full EPG first, trimmed to the category window.
        if (preferFullEpg) {
            val fullResult = XtreamEpgClient.getFullEpg(session, streamId)
            val fullTrimmed = trimCategoryEpgWindow(fullResult.getOrNull().orEmpty())
            val nowForFull = System.currentTimeMillis() / 1000L
            // A full EPG that succeeded but holds only programmes that have already ended still
            // falls through to the short EPG.
            if (fullTrimmed.any { it.endEpochSeconds > nowForFull }) {
                return Result.success(fullTrimmed)
            }
            lastError = fullResult.exceptionOrNull()
        }

        // Fallback: short EPG with retries.
        val attempts = maxAttempts.coerceIn(1, 3)
        repeat(attempts) { attempt ->
            val shortResult = if (fastTransport) {
                XtreamEpgClient.getShortEpgFast(session, streamId, limit)
            } else {
                XtreamEpgClient.getShortEpg(session, streamId, limit)
            }
            if (shortResult.isSuccess) {
                // Any success returns at once, even an empty list; getProgrammesForStreams then
                // records that empty result.
                return Result.success(trimCategoryEpgWindow(shortResult.getOrNull().orEmpty()))
            }
            lastError = shortResult.exceptionOrNull() ?: lastError
            if (attempt < attempts - 1) {
                // With three attempts the waits are 250 ms and then 500 ms, and there is no wait
                // after the last attempt.
                delay(250L * (attempt + 1L))
            }
        }
        // The fixed message is used only when no attempt produced an exception.
        return Result.failure(lastError ?: Exception("EPG request failed."))
    }

    /** Keep category-channel memory bounded without losing just-aired context. */
    private fun trimCategoryEpgWindow(
        programmes: List<XtreamEpgProgramme>
    ): List<XtreamEpgProgramme> {
        // Keeps programmes that overlap from 21,600 seconds before now to 172,800 seconds after;
        // one that ends exactly at the window start is dropped.
        val now = System.currentTimeMillis() / 1000L
        val windowStart = now - 6L * 60L * 60L
        val windowEnd = now + 48L * 60L * 60L
        return programmes
            .asSequence()
            .filter { entry ->
                entry.endEpochSeconds > windowStart && entry.startEpochSeconds < windowEnd
            }
            .distinctBy { entry ->
                "${entry.startEpochSeconds}|${entry.endEpochSeconds}|${entry.title}"
            }
            .sortedBy { it.startEpochSeconds }
            .toList()
    }

    private fun isLowRamDevice(context: Context): Boolean {
        // A missing ActivityManager is treated as a normal device.
        val manager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return manager?.isLowRamDevice == true
    }

    private fun streamCacheKey(streamId: String): String {
        // Only the id is trimmed, so " 42 " and "42" share the key "stream:42".
        return "stream:${streamId.trim()}"
    }

    private fun isShortEpgEntryUsable(
        sessionKey: String,
        streamId: String,
        programmes: List<XtreamEpgProgramme>,
        nowEpochSeconds: Long
    ): Boolean {
        // An empty list counts as usable only while a negative entry under 3,600,000 ms old exists
        // for this stream.
        if (programmes.isEmpty()) {
            val key = emptyShortEpgKey(sessionKey, streamId)
            val observedAt = emptyShortEpgObservedAtMillis[key]
            return observedAt != null &&
                System.currentTimeMillis() - observedAt < EMPTY_SHORT_EPG_NEGATIVE_CACHE_TTL_MILLIS
        }
        val latestEnd = programmes.maxOfOrNull { it.endEpochSeconds } ?: return false
        // A non-empty list must reach more than four hours, 14,400 seconds, past now; coverage
        // earlier in the day does not matter.
        return latestEnd > nowEpochSeconds + 4L * 60L * 60L
    }

    // A stream counts as covered when its cached short EPG entry is still usable.
    private fun hasGuideProgrammes(
        guideMap: Map<String, List<XtreamEpgProgramme>>,
        sessionKey: String,
        nowEpochSeconds: Long,
        stream: XtreamStream
    ): Boolean = guideMap[streamCacheKey(stream.id)]
        ?.let { isShortEpgEntryUsable(sessionKey, stream.id, it, nowEpochSeconds) } == true

    private fun rememberEmptyShortEpgResult(
        sessionKey: String,
        streamId: String,
        programmes: List<XtreamEpgProgramme>
    ) {
        val key = emptyShortEpgKey(sessionKey, streamId)
        // A later non-empty result removes the negative entry, so the stream is no longer treated
        // as known to be empty.
        if (programmes.isEmpty()) {
            emptyShortEpgObservedAtMillis[key] = System.currentTimeMillis()
        } else {
            emptyShortEpgObservedAtMillis.remove(key)
        }
    }

    private fun emptyShortEpgKey(sessionKey: String, streamId: String): String {
        return "$sessionKey|${streamId.trim()}"
    }

    private fun mapSnapshotToStreams(
        snapshot: Map<String, List<XtreamEpgProgramme>>,
        streams: List<XtreamStream>,
        channelIdByDisplayKey: Map<String, String> = emptyMap(),
        xmlAdjustmentSeconds: Long = 0L
    ): Map<String, List<XtreamEpgProgramme>> {
        // Keeps the order of the streams and starts with room for at least 16 entries.
        val mapped = LinkedHashMap<String, List<XtreamEpgProgramme>>(streams.size.coerceAtLeast(16))
        streams.forEach { stream ->
            val xmlProgrammes = snapshot[streamCacheKey(stream.id)].orEmpty()
            val resolved = resolveXmlProgrammesForStream(snapshot, stream, channelIdByDisplayKey)
            mapped[stream.id] = if (resolved.isNotEmpty()) {
                // The adjustment applies only to XMLTV matches, never to the "stream:<id>"
                // fallback.
                if (xmlAdjustmentSeconds == 0L) {
                    resolved
                } else {
                    resolved.map { entry ->
                        entry.copy(
                            startEpochSeconds = entry.startEpochSeconds + xmlAdjustmentSeconds,
                            endEpochSeconds = entry.endEpochSeconds + xmlAdjustmentSeconds
                        )
                    }
                }
            } else {
                xmlProgrammes
            }
        }
        return mapped
    }

    internal fun resolveXmlProgrammesForStream(
        snapshot: Map<String, List<XtreamEpgProgramme>>,
        stream: XtreamStream,
        channelIdByDisplayKey: Map<String, String> = emptyMap()
    ): List<XtreamEpgProgramme> {
        // Lookups go in order, EPG channel id, then stream id, then display-name keys, and the
        // first non-empty list wins; an empty channel does not stop the search.
        stream.epgChannelId
            ?.takeIf { it.isNotBlank() }
            ?.let { epgChannelId ->
                val listedMatch = snapshot[normaliseChannelId(epgChannelId)].orEmpty()
                if (listedMatch.isNotEmpty()) return listedMatch
            }

        // Finds a match only when the XMLTV file uses the stream's numeric id as its channel id.
        val idMatch = snapshot[normaliseChannelId(stream.id)].orEmpty()
        if (idMatch.isNotEmpty()) return idMatch

        // Display keys are tried from the full name to the shorter variants, which follow the
        // order in which displayNameKeys builds them.
        for (key in displayNameKeys(stream.name)) {
            val channelId = channelIdByDisplayKey[key]
            val programmes = channelId?.let { snapshot[it] }.orEmpty()
            if (programmes.isNotEmpty()) return programmes
        }

        return emptyList()
    }

    internal fun findUsableMemoryCache(sessionKey: String): GuideCache? {
        val memory = cachedGuide ?: return null
        // Only a guide for this session whose window is usable is returned; a guide that is too
        // old but still usable passes this check.
        return memory.takeIf { it.sessionKey == sessionKey && it.isWindowUsable() }
    }

    internal fun GuideCache.isWindowUsable(): Boolean {
        val nowEpochSeconds = System.currentTimeMillis() / 1000L
        // A guide built at time T with an end of T + 172,800 stays usable until T + 151,200,
        // because 21,600 seconds must remain ahead; an empty map is never usable.
        return programmesByChannelId.isNotEmpty() &&
            nowEpochSeconds >= windowStartEpochSeconds &&
            nowEpochSeconds + GUIDE_WINDOW_SECONDS <= windowEndEpochSeconds
    }

    private fun GuideCache.needsRefresh(): Boolean {
        // True after six hours even when the window is still usable, and also whenever the window
        // is no longer usable.
        return System.currentTimeMillis() - loadedAtMillis >= CACHE_TTL_MILLIS || !isWindowUsable()
    }

    /**
     * channelCount counts map keys, so "stream:<id>" entries are counted as channels too.
     */
    internal fun GuideCache.toStatus(): GuideCacheStatus = GuideCacheStatus(
        loadedAtMillis = loadedAtMillis,
        channelCount = programmesByChannelId.size,
        programmeCount = programmesByChannelId.values.sumOf { it.size },
        needsRefresh = needsRefresh()
    )

    internal fun isRetryableXmlTvFailure(exception: Exception): Boolean {
        // Every IOException counts as retryable, whatever its message.
        if (exception is IOException) return true

        // The message is lowercased so "PROTOCOL_ERROR" matches; a null message matches nothing
        // here.
        val message = exception.message.orEmpty().lowercase(Locale.US)
        return "protocol_error" in message ||
            "stream was reset" in message ||
            "connection reset" in message ||
            "unexpected end of stream" in message || "timeout" in message
    }

    internal fun friendlyXmlTvFailure(exception: Exception): Exception {
        val message = exception.message.orEmpty()

        // Connection resets and TLS decryption failures are wrapped in an IOException with a
        // readable message that keeps the cause; a timeout or any other error is returned
        // unchanged.
        return when {
            message.contains("PROTOCOL_ERROR", ignoreCase = true) ||
                message.contains("stream was reset", ignoreCase = true) ||
                message.contains("connection reset", ignoreCase = true) ||
                message.contains("unexpected end of stream", ignoreCase = true) -> {
                IOException(
                    "The IPTV provider closed the TV Guide connection before the download completed. " +
                        "BelvaLin retried the request.",
                    exception
                )
            }

            message.contains("BAD_DECRYPT", ignoreCase = true) ||
                message.contains("SSL library", ignoreCase = true) ||
                message.contains("DECRYPTION_FAILED", ignoreCase = true) -> {
                IOException(
                    "The secure connection to the IPTV provider was interrupted while downloading " +
                        "the TV Guide. BelvaLin retried the request.",
                    exception
                )
            }

            else -> exception
        }
    }

    internal fun parseXmlTv(
        inputStream: InputStream,
        windowStartEpochSeconds: Long,
        windowEndEpochSeconds: Long
    ): XmlTvSnapshot {
        // Namespace processing is off, so tags are matched by their plain names; a null encoding
        // lets the parser detect it from the stream.
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(inputStream, null)

        val programmesByChannelId = mutableMapOf<String, MutableList<XtreamEpgProgramme>>()
        val channelIdByDisplayKey = linkedMapOf<String, String>()

        var eventType = parser.eventType

        // The channel and programme branches do not advance the parser themselves: their helpers
        // stop on the element's closing tag, and the next pass of the loop calls next() in the
        // else branch.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when {
                eventType == XmlPullParser.START_TAG &&
                    parser.name.equals("channel", ignoreCase = true) -> {
                    parseXmlTvChannel(parser)?.let { (channelId, displayNames) ->
                        displayNames
                            .flatMap(::displayNameKeys)
                            .forEach { key -> channelIdByDisplayKey.putIfAbsent(key, channelId) }
                    }
                    eventType = parser.eventType
                }

                eventType == XmlPullParser.START_TAG &&
                    parser.name.equals("programme", ignoreCase = true) -> {
                    parseProgramme(
                        parser = parser,
                        windowStartEpochSeconds = windowStartEpochSeconds,
                        windowEndEpochSeconds = windowEndEpochSeconds
                    )?.let { (channelId, programme) ->
                        programmesByChannelId
                            .getOrPut(channelId) { mutableListOf() }
                            .add(programme)
                    }
                    eventType = parser.eventType
                }

                else -> eventType = parser.next()
            }
        }

        // Each channel's list is sorted by start time, whatever order the file used.
        return XmlTvSnapshot(
            programmesByChannelId = programmesByChannelId.mapValues { (_, programmes) ->
                programmes.sortedBy { programme ->
                    programme.startEpochSeconds
                }
            },
            channelIdByDisplayKey = channelIdByDisplayKey
        )
    }

    private fun parseXmlTvChannel(parser: XmlPullParser): Pair<String, List<String>>? {
        // The id is normalised the same way as the programme channel attribute, so the two match
        // regardless of case and surrounding spaces.
        val channelId = parser.getAttributeValue(null, "id")
            ?.takeIf { it.isNotBlank() }
            ?.let(::normaliseChannelId)

        // A channel without a usable id is skipped whole, including its display names.
        if (channelId == null) {
            skipTag(parser)
            return null
        }

        val displayNames = mutableListOf<String>()
        // The depth is recorded so the loop ends only at this channel's own closing tag, not at a
        // nested one.
        val depth = parser.depth

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    if (parser.name.equals("display-name", ignoreCase = true)) {
                        // nextText leaves the parser on the closing display-name tag, so the loop
                        // keeps its place.
                        val displayName = parser.nextText().trim()
                        if (displayName.isNotBlank()) displayNames += displayName
                    } else {
                        // Icons and any other child elements are skipped whole.
                        skipTag(parser)
                    }
                }

                XmlPullParser.END_TAG -> {
                    if (parser.depth == depth && parser.name.equals("channel", ignoreCase = true)) {
                        break
                    }
                }
            }
        }

        return channelId to displayNames
    }

    private fun parseProgramme(
        parser: XmlPullParser,
        windowStartEpochSeconds: Long,
        windowEndEpochSeconds: Long
    ): Pair<String, XtreamEpgProgramme>? {
        val channelId = parser.getAttributeValue(null, "channel")?.let(::normaliseChannelId)
        // A missing attribute becomes an empty string, which parseXmlTvDate turns into null.
        val startEpochSeconds = parseXmlTvDate(parser.getAttributeValue(null, "start").orEmpty())
        val endEpochSeconds = parseXmlTvDate(parser.getAttributeValue(null, "stop").orEmpty())

        // Programmes without a channel or valid times, or with an end not after the start, are
        // dropped.
        if (
            channelId == null ||
            startEpochSeconds == null ||
            endEpochSeconds == null ||
            endEpochSeconds <= startEpochSeconds
        ) {
            skipTag(parser)
            return null
        }

        // Only programmes that overlap the window are kept: with a window of 1,000 to 2,000, a
        // programme from 900 to 1,000 is dropped and one from 900 to 1,001 is kept.
        if (endEpochSeconds <= windowStartEpochSeconds || startEpochSeconds >= windowEndEpochSeconds) {
            skipTag(parser)
            return null
        }

        var title = ""
        var description = ""
        val depth = parser.depth

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    // Other child tags are neither read nor skipped, and their events simply pass
                    // through the loop; if a title or desc appears more than once, the last one
                    // wins.
                    when (parser.name.lowercase(Locale.US)) {
                        "title" -> title = parser.nextText().trim()
                        "desc" -> description = parser.nextText().trim()
                        else -> Unit
                    }
                }

                XmlPullParser.END_TAG -> {
                    // Comparing depth means an end tag inside the programme cannot end the loop
                    // early.
                    if (parser.depth == depth && parser.name.equals("programme", ignoreCase = true)) {
                        break
                    }
                }
            }
        }

        // A blank title becomes "Programme", so later title matching treats such entries as one
        // title.
        return channelId to XtreamEpgProgramme(
            title = title.ifBlank { "Programme" },
            description = description,
            startEpochSeconds = startEpochSeconds,
            endEpochSeconds = endEpochSeconds
        )
    }

    // Advances the parser to the end tag that closes the current element.
    private fun skipTag(parser: XmlPullParser) {
        // Call this with the parser on a start tag; it returns on the matching end tag at the same
        // depth, or at the end of the document.
        val depth = parser.depth

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.depth == depth) return
        }
    }

    private fun parseXmlTvDate(value: String): Long? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return null

        // The value must begin with 14 or 12 digits, optionally followed by a signed four-digit
        // offset; any text after that is ignored.
        val match = Regex("^(\\d{14}|\\d{12})(?:\\s*([+-]\\d{4}))?")
            .find(trimmed)
            ?: return null

        val rawDate = match.groupValues[1]
        val timezone = match.groupValues.getOrNull(2).orEmpty()
        val hasSeconds = rawDate.length == 14
        val hasTimezone = timezone.isNotBlank()

        // Fourteen digits followed by " +0100" use the seconds-and-zone pattern, and twelve digits
        // with no offset use the zone-less minutes formatter.
        val pattern = when {
            hasSeconds && hasTimezone -> "yyyyMMddHHmmss Z"
            hasSeconds -> "yyyyMMddHHmmss"
            hasTimezone -> "yyyyMMddHHmm Z"
            else -> "yyyyMMddHHmm"
        }

        val source = if (hasTimezone) {
            "$rawDate $timezone"
        } else {
            rawDate
        }

        // Any parse failure returns null, and the caller then drops the programme.
        return runCatching {
            val formatter = when (pattern) {
                "yyyyMMddHHmmss Z" -> formatterWithSecondsAndZone
                "yyyyMMddHHmm Z" -> formatterMinutesAndZone
                "yyyyMMddHHmmss" -> formatterWithSeconds
                else -> formatterMinutes
            }

            // Milliseconds are divided down to whole epoch seconds.
            formatter.parse(source)?.time?.div(1000L)
        }.getOrNull()
    }

    private fun xmlTvFormatter(pattern: String): SimpleDateFormat {
        return SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false
        }
    }

    internal fun resolveZoneLessXmlTvTimeZone(serverTimezone: String?): TimeZone {
        val trimmed = serverTimezone?.trim().orEmpty()
        // A null or blank value falls back to the device's default zone.
        if (trimmed.isBlank()) return TimeZone.getDefault()

        val resolved = TimeZone.getTimeZone(trimmed)
        // Names such as "GMT+2" or "UTC" count as an explicit choice of a UTC-based zone.
        val explicitUtcZone = trimmed.equals("GMT", ignoreCase = true) ||
            trimmed.equals("UTC", ignoreCase = true) ||
            trimmed.startsWith("GMT+", ignoreCase = true) ||
            trimmed.startsWith("GMT-", ignoreCase = true)

        // Unknown zone IDs resolve to GMT; keep GMT only when it was asked for explicitly.
        if (resolved.id == "GMT" && !explicitUtcZone) {
            return TimeZone.getDefault()
        }

        return resolved
    }

    internal fun cacheFile(context: Context, sessionKey: String): File {
        // The directory is created on first use.
        val cacheDirectory = File(context.filesDir, "belvalin_epg").apply {
            if (!exists()) mkdirs()
        }

        // The file name is the 64-character lowercase hex SHA-256 of the session key, followed by
        // ".bin.gz".
        return File(cacheDirectory, "${sha256(sessionKey)}.bin.gz")
    }

    internal fun writeDiskCache(context: Context, cache: GuideCache) {
        val file = cacheFile(context, cache.sessionKey)
        // The guide is written to a ".tmp" file next to the target first, so a write that fails
        // partway leaves the existing file unchanged.
        val temporaryFile = File(file.parentFile, "${file.name}.tmp")

        // The stream is closed, which finishes the gzip data, before the file is moved into place.
        DataOutputStream(
            BufferedOutputStream(GZIPOutputStream(FileOutputStream(temporaryFile)))
        ).use { stream ->
            stream.writeInt(CACHE_MAGIC)
            // The field order below is the file format, and the reader must match it exactly. Any
            // change to the layout needs CACHE_VERSION bumped so that older files are rejected.
            stream.writeInt(CACHE_VERSION)
            writeString(stream, cache.sessionKey)
            stream.writeLong(cache.loadedAtMillis)
            stream.writeLong(cache.windowStartEpochSeconds)
            stream.writeLong(cache.windowEndEpochSeconds)

            // Each channel is written as its id, a programme count, and then for every programme
            // its start, end, title and description.
            stream.writeInt(cache.programmesByChannelId.size)
            cache.programmesByChannelId.forEach { (channelId, programmes) ->
                writeString(stream, channelId)
                stream.writeInt(programmes.size)

                programmes.forEach { programme ->
                    stream.writeLong(programme.startEpochSeconds)
                    stream.writeLong(programme.endEpochSeconds)
                    writeString(stream, programme.title)
                    writeString(stream, programme.description)
                }
            }

            // The display-key section comes last, as a count followed by key and channel-id pairs.
            stream.writeInt(cache.channelIdByDisplayKey.size)
            cache.channelIdByDisplayKey.forEach { (key, channelId) ->
                writeString(stream, key)
                writeString(stream, channelId)
            }
        }

        // When the rename fails, the temporary file is copied over the target and then deleted.
        if (file.exists()) file.delete()
        if (!temporaryFile.renameTo(file)) {
            temporaryFile.copyTo(file, overwrite = true)
            temporaryFile.delete()
        }
    }

    internal fun readDiskCache(context: Context, sessionKey: String): GuideCache? {
        val file = cacheFile(context, sessionKey)
        // A missing file returns null without trying to read it.
        if (!file.exists()) return null
        return try {
            DataInputStream(BufferedInputStream(GZIPInputStream(FileInputStream(file)))).use { input ->
                if (input.readInt() != CACHE_MAGIC || input.readInt() != CACHE_VERSION) return null
                val storedSessionKey = readString(input)
                // The stored key is compared as well, because the file name alone does not prove
                // it belongs to this session.
                if (storedSessionKey != sessionKey) return null
                val loadedAtMillis = input.readLong()
                val windowStartEpochSeconds = input.readLong()
                val windowEndEpochSeconds = input.readLong()
                val channelCount = input.readInt()
                // The counts are checked before anything is allocated: up to 100,000 channels,
                // 20,000 programmes per channel and 250,000 display keys.
                if (channelCount !in 0..100_000) return null
                val programmesByChannelId = HashMap<String, List<XtreamEpgProgramme>>(channelCount)
                repeat(channelCount) {
                    val channelId = readString(input)
                    val programmeCount = input.readInt()
                    if (programmeCount !in 0..20_000) return null
                    val programmes = ArrayList<XtreamEpgProgramme>(programmeCount)
                    repeat(programmeCount) {
                        // Times are stored ahead of the two strings in each programme record.
                        val startEpochSeconds = input.readLong()
                        val endEpochSeconds = input.readLong()
                        programmes += XtreamEpgProgramme(
                            title = readString(input),
                            description = readString(input),
                            startEpochSeconds = startEpochSeconds,
                            endEpochSeconds = endEpochSeconds
                        )
                    }
                    programmesByChannelId[channelId] = programmes
                }
                val displayKeyCount = input.readInt()
                if (displayKeyCount !in 0..250_000) return null
                val channelIdByDisplayKey = HashMap<String, String>(displayKeyCount)
                repeat(displayKeyCount) {
                    // The key is read before the channel id, matching the order in which
                    // writeDiskCache wrote each pair.
                    channelIdByDisplayKey[readString(input)] = readString(input)
                }
                GuideCache(
                    sessionKey = storedSessionKey,
                    loadedAtMillis = loadedAtMillis,
                    windowStartEpochSeconds = windowStartEpochSeconds,
                    windowEndEpochSeconds = windowEndEpochSeconds,
                    programmesByChannelId = programmesByChannelId,
                    channelIdByDisplayKey = channelIdByDisplayKey
                )
            }
        } catch (_: Exception) {
            // A truncated or corrupt file is deleted so the next read does not fail on it again.
            runCatching { file.delete() }
            null
        }
    }

    private fun writeString(output: DataOutputStream, value: String) {
        // The length is written in UTF-8 bytes, not characters: "é" is written as the int 2
        // followed by two bytes.
        val bytes = value.toByteArray(Charsets.UTF_8)
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    private fun readString(input: DataInputStream): String {
        val length = input.readInt()
        // Lengths outside 0 to 4,194,304 bytes (4 MiB) throw, and readDiskCache then deletes the
        // file.
        if (length !in 0..4_194_304) throw IllegalStateException("Invalid TV Guide cache string length.")
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    private fun displayNameKeys(value: String): List<String> {
        // The full name is always the first candidate.
        val candidates = mutableListOf(value)
        // Also index the name after a ':' or '|' separator and without a leading "[...]" tag.
        value.substringAfterLast(':').takeIf { it != value }?.let(candidates::add)
        value.substringAfterLast('|').takeIf { it != value }?.let(candidates::add)
        value.replace(Regex("^\\s*\\[[^]]+\\]\\s*"), "").takeIf { it != value && it.isNotBlank() }?.let(candidates::add)
        // Keep the remainder after a short prefix separated by " - ".
        value.split(" - ", limit = 2).takeIf {
            it.size == 2 && it[0].trim().length <= 10
        }?.getOrNull(1)?.takeIf { it.isNotBlank() }?.let(candidates::add)
        // "UK: Arena 1 HD" produces "display:uk arena 1 hd", "display:uk arena 1", "display:arena
        // 1 hd" and "display:arena 1"; "&" becomes "and" before punctuation is removed.
        return candidates
            .map {
                it.lowercase(Locale.US)
                    .replace("&", " and ")
                    .replace(Regex("[^a-z0-9]+"), " ")
                    .trim()
                    .replace(Regex("\\s+"), " ")
            }
            .filter(String::isNotBlank)
            .flatMap { normalised ->
                val unqualified = normalised
                    .replace(Regex("\\b(uhd|fhd|hd|sd|4k|hevc|h265|h264)\\b"), " ")
                    .trim()
                    .replace(Regex("\\s+"), " ")
                listOf("display:$normalised", "display:$unqualified")
            }
            .filterNot { it == "display:" }
            .distinct()
    }

    /**
     * XMLTV channel ids, EPG channel ids and stream ids all pass through this, so lookups ignore
     * case and surrounding spaces.
     */
    private fun normaliseChannelId(value: String): String = value.trim().lowercase(Locale.US)

    internal fun buildSessionKey(session: XtreamSession): String {
        // Trailing slashes, surrounding spaces and letter case in the server URL do not change the
        // key; the username is used exactly as given.
        val serverUrl = session.serverUrl.trim().trimEnd('/').lowercase(Locale.US)
        return "$serverUrl|${session.username}|${session.password.hashCode()}"
    }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * programmesByChannelId mixes normalised XMLTV channel ids with "stream:<id>" short EPG keys;
     * the window is in epoch seconds and is shifted by any clock offset that was applied.
     */
    internal data class GuideCache(
        val sessionKey: String,
        val loadedAtMillis: Long,
        val windowStartEpochSeconds: Long,
        val windowEndEpochSeconds: Long,
        val programmesByChannelId: Map<String, List<XtreamEpgProgramme>>,
        val channelIdByDisplayKey: Map<String, String> = emptyMap()
    )

    /**
     * A summary of a guide that callers can use without receiving the programme lists.
     */
    data class GuideCacheStatus(
        val loadedAtMillis: Long,
        val channelCount: Int,
        val programmeCount: Int,
        val needsRefresh: Boolean
    )
    // Nested holder types that group programme guide data by stream or channel id.
    private data class ShortEpgBatchResult(
        val programmesByStreamId: Map<String, List<XtreamEpgProgramme>>,
        val successfulStreamIds: Set<String>
    )

    /**
     * The result of one parse: programmes sorted by start and keyed by normalised channel id, with
     * display keys pointing to those ids.
     */
    internal data class XmlTvSnapshot(
        val programmesByChannelId: Map<String, List<XtreamEpgProgramme>>,
        val channelIdByDisplayKey: Map<String, String>
    )
}

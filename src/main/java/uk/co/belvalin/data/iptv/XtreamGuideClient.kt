package uk.co.belvalin.data.iptv

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

object XtreamGuideClient {
    /**
     * Cap on XMLTV download size: 384 × 1024 × 1024 = 402,653,184 bytes (384 MiB).
     */
    private const val XMLTV_MAX_DOWNLOAD_BYTES = 384L * 1024L * 1024L
    /**
     * Guide window kept ahead of now: 48 × 3600 = 172,800 seconds.
     */
    private const val FUTURE_SECONDS = 48L * 60L * 60L
    private const val HISTORY_SECONDS = 6L * 60L * 60L
    private const val MINIMUM_FUTURE_SECONDS = 6L * 60L * 60L
    /**
     * Same six hours as HISTORY_SECONDS, but in milliseconds: 21,600,000.
     */
    private const val REFRESH_INTERVAL_MS = 6L * 60L * 60L * 1000L
    /**
     * Four ASCII bytes packed into one Int; written into cache files alongside CACHE_VERSION.
     */
    private const val CACHE_MAGIC = 0x4D484750 // MHGP
    private const val CACHE_VERSION = 9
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

    private val formatterWithSecondsAndZone = xmlTvFormatter("yyyyMMddHHmmss Z")
    private val formatterMinutesAndZone = xmlTvFormatter("yyyyMMddHHmm Z")
    internal val formatterWithSeconds = xmlTvFormatter("yyyyMMddHHmmss")
    internal val formatterMinutes = xmlTvFormatter("yyyyMMddHHmm")

    /**
     * Read timeout is minutes rather than seconds because a single XMLTV response can approach the
     * download cap.
     */
    internal val xmlTvClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()

    private val cacheMutex = Mutex()
    @Volatile internal var cachedGuide: GuideCache? = null
    @Volatile private var runtimeAdjustmentSeconds: Long? = null
    @Volatile private var runtimeAdjustmentSessionKey: String? = null
    private val sportsGuideMutex = Mutex()
    @Volatile private var sportsGuideCache: GuideCache? = null
    /**
     * Keyed by String, holding a millisecond timestamp; ConcurrentHashMap allows updates from
     * concurrent coroutines without a lock.
     */
    private val emptyShortEpgObservedAtMillis = ConcurrentHashMap<String, Long>()

}

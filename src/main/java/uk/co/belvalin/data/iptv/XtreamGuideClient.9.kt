package uk.co.belvalin.data.iptv

import android.app.ActivityManager
import android.content.Context
import kotlinx.coroutines.delay
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

object XtreamGuideClient {
    private const val CACHE_TTL_MILLIS = 6L * 60L * 60L * 1000L
    private const val GUIDE_WINDOW_SECONDS = 6L * 60L * 60L
    private const val EMPTY_SHORT_EPG_NEGATIVE_CACHE_TTL_MILLIS = 60L * 60L * 1000L

    @Volatile
    internal var cachedGuide: GuideCache? = null

    private val emptyShortEpgObservedAtMillis = ConcurrentHashMap<String, Long>()

    /**
     * Loads EPG for a stream. When [preferFullEpg] is set, the full EPG is tried first and is
     * used if it still holds a programme that has not ended. Otherwise the short EPG is
     * requested up to [maxAttempts] times (clamped to 1..3), with a growing delay between
     * attempts.
     */
    private suspend fun loadShortEpgWithRetry(
        session: XtreamSession,
        streamId: String,
        limit: Int,
        preferFullEpg: Boolean = true,
        maxAttempts: Int = 3,
        fastTransport: Boolean = false
    ): Result<List<XtreamEpgProgramme>> {
        var lastError: Throwable? = null

        // Full EPG first, trimmed to the category window.
        if (preferFullEpg) {
            val fullResult = XtreamEpgClient.getFullEpg(session, streamId)
            val fullTrimmed = trimCategoryEpgWindow(fullResult.getOrNull().orEmpty())
            val nowForFull = System.currentTimeMillis() / 1000L
            // The full EPG wins only if at least one programme has not yet ended; an all-past or
            // empty full result falls through to the short EPG.
            if (fullTrimmed.any { it.endEpochSeconds > nowForFull }) {
                return Result.success(fullTrimmed)
            }
            // Kept so that, if every short attempt fails without an exception, the full-EPG error
            // is still reported.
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
                // A successful but empty short EPG is returned as success, not retried.
                return Result.success(trimCategoryEpgWindow(shortResult.getOrNull().orEmpty()))
            }
            lastError = shortResult.exceptionOrNull() ?: lastError
            if (attempt < attempts - 1) {
                // Waits 250 ms after the first failure and 500 ms after the second; there is no
                // wait after the last attempt.
                delay(250L * (attempt + 1L))
            }
        }
        return Result.failure(lastError ?: Exception("EPG request failed."))
    }

    /** Keep category-channel memory bounded without losing just-aired context. */
    private fun trimCategoryEpgWindow(
        programmes: List<XtreamEpgProgramme>
    ): List<XtreamEpgProgramme> {
        val now = System.currentTimeMillis() / 1000L
        val windowStart = now - 6L * 60L * 60L
        // Keeps programmes that overlap the span from 6 hours ago to 48 hours ahead, so something
        // that just aired stays visible.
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
        val manager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return manager?.isLowRamDevice == true
    }

    private fun streamCacheKey(streamId: String): String {
        return "stream:${streamId.trim()}"
    }

    private fun isShortEpgEntryUsable(
        sessionKey: String,
        streamId: String,
        programmes: List<XtreamEpgProgramme>,
        nowEpochSeconds: Long
    ): Boolean {
        // An empty list counts as usable only while a recorded empty result is under an hour old,
        // so empty channels are not re-requested on every pass.
        if (programmes.isEmpty()) {
            val key = emptyShortEpgKey(sessionKey, streamId)
            val observedAt = emptyShortEpgObservedAtMillis[key]
            return observedAt != null &&
                System.currentTimeMillis() - observedAt < EMPTY_SHORT_EPG_NEGATIVE_CACHE_TTL_MILLIS
        }
        val latestEnd = programmes.maxOfOrNull { it.endEpochSeconds } ?: return false
        // A non-empty list must reach more than 4 hours past now; for example, if now is 1000 a
        // last end of 15401 passes and 15400 does not.
        return latestEnd > nowEpochSeconds + 4L * 60L * 60L
    }

    private fun rememberEmptyShortEpgResult(
        sessionKey: String,
        streamId: String,
        programmes: List<XtreamEpgProgramme>
    ) {
        val key = emptyShortEpgKey(sessionKey, streamId)
        if (programmes.isEmpty()) {
            // Records when the empty result was seen; any non-empty result clears the record, so
            // the one-hour window restarts only on a fresh empty result.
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
        val mapped = LinkedHashMap<String, List<XtreamEpgProgramme>>(streams.size.coerceAtLeast(16))
        streams.forEach { stream ->
            val xmlProgrammes = snapshot[streamCacheKey(stream.id)].orEmpty()
            val resolved = resolveXmlProgrammesForStream(snapshot, stream, channelIdByDisplayKey)
            // The offset is applied only to matches from resolveXmlProgrammesForStream; the
            // stream-key fallback is used unshifted.
            mapped[stream.id] = if (resolved.isNotEmpty()) {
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
        // Lookup order is the listed EPG channel id, then the stream id, then display-name keys;
        // the first non-empty match wins.
        stream.epgChannelId
            ?.takeIf { it.isNotBlank() }
            ?.let { epgChannelId ->
                val listedMatch = snapshot[normaliseChannelId(epgChannelId)].orEmpty()
                if (listedMatch.isNotEmpty()) return listedMatch
            }

        val idMatch = snapshot[normaliseChannelId(stream.id)].orEmpty()
        if (idMatch.isNotEmpty()) return idMatch

        for (key in displayNameKeys(stream.name)) {
            val channelId = channelIdByDisplayKey[key]
            // A display key maps to a channel id, and that id is used to look up the snapshot
            // directly without normalising.
            val programmes = channelId?.let { snapshot[it] }.orEmpty()
            if (programmes.isNotEmpty()) return programmes
        }

        return emptyList()
    }

    internal fun findUsableMemoryCache(sessionKey: String): GuideCache? {
        val memory = cachedGuide ?: return null
        return memory.takeIf { it.sessionKey == sessionKey && isWindowUsable(it) }
    }

    internal fun isWindowUsable(guide: GuideCache): Boolean {
        val nowEpochSeconds = System.currentTimeMillis() / 1000L
        // The cache must cover now and the next 6 hours; an empty cache is never usable.
        return guide.programmesByChannelId.isNotEmpty() &&
            nowEpochSeconds >= guide.windowStartEpochSeconds &&
            nowEpochSeconds + GUIDE_WINDOW_SECONDS <= guide.windowEndEpochSeconds
    }

    private fun needsRefresh(guide: GuideCache): Boolean {
        // Refreshes after 6 hours or as soon as the window no longer covers the next 6 hours,
        // whichever comes first.
        return System.currentTimeMillis() - guide.loadedAtMillis >= CACHE_TTL_MILLIS || !isWindowUsable(guide)
    }

}

package uk.co.belvalin.data.iptv

import android.content.Context
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object XtreamGuideClient {
    private const val SHORT_EPG_CACHE_BACK_HOURS = 6
    private const val SHORT_EPG_CACHE_FORWARD_HOURS = 48

    private val guideCacheMutex = Mutex()
    @Volatile
    private var cachedGuide: GuideCache? = null

    /**
     * Estimates the clock offset between the short EPG and the XMLTV guide, rounded to five minutes.
     * Returns 0 when no consistent offset is found.
     */
    private suspend fun detectXmlTvClockAdjustment(
        session: XtreamSession,
        streams: List<XtreamStream>,
        xmlGuide: Map<String, List<XtreamEpgProgramme>>,
        xmlGuideByDisplayKey: Map<String, String> = emptyMap(),
    ): Long {
        val candidateStreams = streams.asSequence()
            .filter { stream -> resolveXmlProgrammesForStream(xmlGuide, stream, xmlGuideByDisplayKey).isNotEmpty() }
            .distinctBy { stream ->
                stream.epgChannelId?.takeIf { it.isNotBlank() }?.let { normaliseChannelId(it) }
                    ?: displayNameKeys(stream.name).firstOrNull()
                    ?: stream.id
            }
            .take(24)
            .toList()
        if (candidateStreams.isEmpty()) return 0L

        // Streams are sampled in parallel on the IO dispatcher. A stream whose lookup throws is
        // dropped instead of failing the whole estimate.
        val offsets = coroutineScope {
            candidateStreams.map { stream ->
                async(Dispatchers.IO) {
                    // Each stream contributes the most common rounded offset among its own
                    // matches, and only when it has at least two matches.
                    clockOffsets(session, stream, resolveXmlProgrammesForStream(xmlGuide, stream, xmlGuideByDisplayKey))
                        .takeIf { it.size >= 2 }
                        ?.groupingBy { roundOffsetToFiveMinutes(it) }
                        ?.eachCount()
                        ?.maxByOrNull { it.value }
                        ?.key
                }
            }.mapNotNull { deferred -> runCatching { deferred.await() }.getOrNull() }
        }
        if (offsets.isEmpty()) return 0L
        val bestOffset = offsets
            .map { roundOffsetToFiveMinutes(it) }
            .groupingBy { it }.eachCount()
            .maxByOrNull { it.value }?.key ?: return 0L
        // The winning offset must be backed by at least two streams within ten minutes of it. A
        // lone agreeing stream counts only when it was the only sample.
        val matchingSamples = offsets.map { roundOffsetToFiveMinutes(it) }.count { abs(it - bestOffset) <= 600L }
        return if (matchingSamples >= 2 || (matchingSamples == 1 && offsets.size == 1)) bestOffset else 0L
    }

    /**
     * Pairs each short EPG programme with the XMLTV programme of the same title and similar length
     * whose start is closest, and returns the start differences that lie within 12 hours.
     */
    private fun findClockOffsets(
        shortEpg: List<XtreamEpgProgramme>,
        xmlGuide: List<XtreamEpgProgramme>,
    ): List<Long> {
        val offsets = mutableListOf<Long>()
        for (programme in shortEpg) {
            val title = normaliseProgrammeTitle(programme.title)
            if (title.isBlank()) continue
            val match = xmlGuide.asSequence()
                .filter { normaliseProgrammeTitle(it.title) == title }
                .filter { candidate ->
                    val shortDuration = programme.endEpochSeconds - programme.startEpochSeconds
                    val xmlDuration = candidate.endEpochSeconds - candidate.startEpochSeconds
                    // Requiring similar lengths, within 15 minutes, keeps a repeated title from
                    // pairing with a differently scheduled episode.
                    abs(xmlDuration - shortDuration) <= 15 * 60L
                }
                .minByOrNull { candidate -> abs(programme.startEpochSeconds - candidate.startEpochSeconds) }
                ?: continue
            // A positive value means the short EPG start is later than the XMLTV start.
            val offset = programme.startEpochSeconds - match.startEpochSeconds
            if (abs(offset) <= 12 * 60 * 60L) offsets += offset
        }
        return offsets
    }

    private fun normaliseProgrammeTitle(title: String): String =
        title.lowercase(Locale.US)
            .replace(Regex("\\bnew\\b"), " ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

    private fun roundOffsetToFiveMinutes(value: Long): Long {
        val bucket = 300L
        // Rounds to the nearest 300 seconds. For example, 420 s gives 1.4, so it becomes 300; 480
        // s gives 1.6, so it becomes 600.
        return round(value / bucket.toDouble()).toLong() * bucket
    }

    /** Merges short EPG programmes into the cached guide and persists the cache when it changed. */
    private suspend fun rememberShortEpgFallback(
        context: Context,
        session: XtreamSession,
        streams: List<XtreamStream>,
        programmesByStreamId: Map<String, List<XtreamEpgProgramme>>,
    ) {
        if (programmesByStreamId.isEmpty()) return
        val sessionKey = buildSessionKey(session)
        guideCacheMutex.withLock {
            val nowMillis = System.currentTimeMillis()
            val nowEpochSeconds = nowMillis / 1000L
            // A cache from a different session is discarded. The new one covers 6 hours back and
            // 48 hours forward from now.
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
            streams.forEach { stream ->
                if (programmesByStreamId.containsKey(stream.id)) {
                    rebuilt[streamCacheKey(stream.id)] = programmesByStreamId[stream.id] ?: emptyList()
                }
            }
            // Persisting is skipped when nothing changed, which avoids needless disk writes.
            if (rebuilt != base.programmesByChannelId) {
                val updated = base.copy(programmesByChannelId = rebuilt)
                cachedGuide = updated
                try {
                    withContext(Dispatchers.IO) { persistGuideCache(context, updated) }
                } catch (e: Exception) {
                    // Persisting is best-effort; the in-memory cache is already updated.
                }
            }
        }
    }
}

package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val GUIDE_WINDOW_PAST_SECONDS = 6L * 60L * 60L
private const val GUIDE_WINDOW_FUTURE_SECONDS = 48L * 60L * 60L

object XtreamGuideClient {
    @Volatile
    private var cachedGuide: GuideCache? = null

    @Volatile
    private var runtimeAdjustmentSeconds: Long? = null

    @Volatile
    private var runtimeAdjustmentSessionKey: String? = null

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
        // The guide covers six hours back and 48 hours ahead of the current time, in epoch
        // seconds.
        val nowSeconds = System.currentTimeMillis() / 1_000L
        val windowStart = nowSeconds - GUIDE_WINDOW_PAST_SECONDS
        val windowEnd = nowSeconds + GUIDE_WINDOW_FUTURE_SECONDS
        val sessionKey = buildSessionKey(session)

        onProgress?.invoke("Downloading TV Guide…")
        val applicationContext = context.applicationContext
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
        // With a zero offset the XMLTV map is reused as-is instead of copying every programme.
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
        // The window is shifted by the same offset as the programmes, so both use one time base.
        // Example: an offset of 3600 moves a window of now-21600..now+172800 to
        // now-18000..now+176400.
        val adjustedWindowStart = windowStart + streamClockAdjustment
        val adjustedWindowEnd = windowEnd + streamClockAdjustment

        onProgress?.invoke("Matching TV Guide…")
        // Duplicate stream ids are dropped so each stream is checked against the shifted XMLTV
        // programmes only once.
        val missingStreams = referenceStreams
            .distinctBy(XtreamStream::id)
            .filterNot { stream ->
                resolveXmlProgrammesForStream(
                    snapshot = programmesByChannelId,
                    stream = stream,
                    channelIdByDisplayKey = channelIdByDisplayKey,
                ).isNotEmpty()
            }
        // Streams sharing a normalised EPG channel id are grouped so short EPG is fetched once per
        // channel; streams without an id each form their own "stream:" group.
        val missingByEpgChannelId = missingStreams.groupBy { stream ->
            stream.epgChannelId
                ?.takeIf(String::isNotBlank)
                ?.let(::normaliseChannelId)
                ?.let { normalised -> "epg:$normalised" }
                ?: "stream:${stream.id}"
        }
        val streamsNeedingShortEpg = missingByEpgChannelId.values.mapNotNull(List<XtreamStream>::firstOrNull)
        // Per-stream progress values are ignored; the caller only sees the stage message again.
        val representativeFallback: suspend (Int, Int, Int, Int) -> Unit = { _, _, _, _ ->
            onProgress?.invoke("Matching TV Guide…")
        }
        val shortEpgResults = loadShortEpgForStreams(
            session = session,
            streams = streamsNeedingShortEpg,
            onProgress = representativeFallback,
        )
        // Each short EPG result from a representative is copied to every stream in its group;
        // groups whose representative failed or returned nothing add no entries.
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

        // Short EPG entries are added under stream cache keys alongside the XMLTV channel entries;
        // only non-empty lists are stored.
        val programmesForCache = programmesByChannelId.toMutableMap().apply {
            referenceStreams.forEach { stream ->
                val shortPrg = shortEpgProgrammesByStreamId[stream.id]
                if (!shortPrg.isNullOrEmpty()) {
                    put(streamCacheKey(stream.id), shortPrg)
                }
            }
        }

        // Fails only when neither XMLTV nor short EPG produced any programme; the XMLTV error is
        // preferred over the generic message so the underlying cause is reported.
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
            programmesByStreamId = programmesForCache,
            channelIdByDisplayKey = channelIdByDisplayKey,
        )

        // The detected adjustment is now baked into the cached programmes, so any runtime
        // adjustment for the previous guide is cleared.
        runtimeAdjustmentSessionKey = null
        runtimeAdjustmentSeconds = null

        try {
            withContext(Dispatchers.IO) {
                persistGuide(context, cache)
            }
        } catch (e: Exception) {
            // Saving is best-effort; the in-memory guide is still used.
        }
        // The cache is published only after the save attempt, and even if saving failed.
        cachedGuide = cache
        return Result.success(cache)
    }
}

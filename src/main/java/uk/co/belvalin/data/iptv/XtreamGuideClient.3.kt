package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object XtreamGuideClient {
    private val cacheMutex = Mutex()
    @Volatile private var cachedGuide: GuideCache? = null

    // Looks the streams up in the in-memory guide, loading it for this session first if needed.
    // Any failure while loading yields an empty map.
    suspend fun getCachedProgrammesForStreams(
        context: Context,
        session: XtreamSession,
        streams: List<XtreamStream>
    ): Map<String, List<XtreamEpgProgramme>> {
        if (streams.isEmpty()) return emptyMap()
        val appContext = context.applicationContext
        val sessionKey = buildSessionKey(session)
        val guide = try {
            // The mutex keeps concurrent callers from loading the same guide twice.
            cacheMutex.withLock {
                var cache = cachedGuide
                // A guide for any other session counts as a miss, so switching sessions reloads
                // rather than serving another account's programmes.
                if (cache?.sessionKey != sessionKey) {
                    cache = withContext(Dispatchers.IO) {
                        loadGuideCache(appContext, sessionKey)
                    }
                    // A failed load leaves the previous session's guide in place; the miss repeats
                    // on the next call.
                    if (cache != null) {
                        cachedGuide = cache
                    }
                }
                cache
            }
        } catch (e: Exception) {
            null
        } ?: return emptyMap()
        // Streams with no programmes still appear, mapped to an empty list.
        return streams.associate { stream ->
            stream.id to (guide.programmesByChannelId[streamCacheKey(stream.id)].orEmpty())
        }
    }

}

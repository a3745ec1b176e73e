package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object XtreamGuideClient {

    /**
     * Holds one guide; findUsableMemoryCache is checked against the session key before it is
     * reused.
     */
    @Volatile
    private var cachedGuide: GuideCache? = null

    private val cacheMutex = Mutex()

    suspend fun refreshIfNeeded(
        context: Context,
        session: XtreamSession,
    ): Result<GuideCacheStatus> = cacheMutex.withLock {
        val appContext = context.applicationContext
        val sessionKey = buildSessionKey(session)
        val current = findUsableMemoryCache(sessionKey)
            ?: withContext(Dispatchers.IO) { loadExistingGuide(appContext, sessionKey) }?.also { cached ->
                cachedGuide = cached
            }

        // A stale but present guide still triggers a refresh; the result is returned only when no
        // refresh is due.
        if (current != null && !current.needsRefresh()) {
            return@withLock Result.success(current.toStatus())
        }

        // Runs under cacheMutex, so only one refresh per process is in flight at a time.
        refreshGuideLocked(appContext, session, emptyList())
            .recoverCatching { error ->
                // Keep the older guide when the refresh fails but its window is still usable.
                if (current == null || !current.isWindowUsable()) throw error
                current
            }
            .map { it.toStatus() }
    }

    suspend fun getCacheStatus(
        context: Context,
        session: XtreamSession,
    ): GuideCacheStatus = withContext(Dispatchers.IO) {
        context.cacheStatusFor(session)
    }

    private suspend fun getGuideSnapshot(
        context: Context,
        session: XtreamSession,
        forceRefresh: Boolean,
        referenceStreams: List<XtreamStream> = emptyList(),
    ): Result<GuideCache> {
        val sessionKey = buildSessionKey(session)
        // Lock-free fast path; cachedGuide is @Volatile so a guide set by another coroutine is
        // seen here.
        if (!forceRefresh) {
            val current = findUsableMemoryCache(sessionKey)
            if (current != null) return Result.success(current)
        }

        cacheMutex.withLock {
            if (!forceRefresh) {
                // Second check under the lock: another caller may have filled the cache while this
                // one waited, so the network refresh is skipped.
                val current = findUsableMemoryCache(sessionKey)
                if (current != null) return Result.success(current)

                val stored = withContext(Dispatchers.IO) { loadStoredGuide(context, sessionKey) }
                // A stored guide whose window is no longer usable falls through to a full refresh
                // instead of being served.
                if (stored != null && stored.isWindowUsable()) {
                    cachedGuide = stored
                    return Result.success(stored)
                }
            }
            // When the live stream fetch fails or returns nothing, the caller's referenceStreams
            // are passed instead.
            return refreshGuideLocked(
                context = context.applicationContext,
                session = session,
                preloadedLiveStreams = XtreamClient.getLiveStreams(session, null).getOrNull().orEmpty().ifEmpty { referenceStreams },
            )
        }
    }

}

/*
 * Caches one backdrop url per key and evicts the least recently used entry beyond 12. load()
 * returns a cached value that has not expired, or runs the loader. Loader failures and blank
 * results are cached as misses.
 */
package uk.co.belvalin.ui.home

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Bounded backdrop url cache. Found urls are kept for 30 minutes, misses for one minute.
 */
internal class BelvaLinHomeBackdropCache(
    private val now: () -> Long = System::currentTimeMillis
) {
    /**
     * The map is in access order, so each read moves an entry to the end and the first key is the
     * least recently used.
     */
    private val entries = LinkedHashMap<String, Entry>(16, 0.75f, true)

    suspend fun load(key: String, loader: suspend () -> String?): String? {
        entries[key]?.let { entry ->
            if (now() - entry.loadedAt in 0 until if (entry.url == null) MISS_TTL_MS else HIT_TTL_MS) {
                return entry.url
            }
        }
        val loaded = try {
            loader()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }?.takeIf(String::isNotBlank)
        // Nothing is cached when the caller was cancelled while loading.
        currentCoroutineContext().ensureActive()
        entries[key] = Entry(loaded, now())
        if (entries.size > CAPACITY) entries.remove(entries.keys.first())
        return loaded
    }

    private data class Entry(val url: String?, val loadedAt: Long)

    private companion object {
        const val CAPACITY = 12
        const val HIT_TTL_MS = 30L * 60 * 1_000
        const val MISS_TTL_MS = 60 * 1_000L
    }
}

package uk.co.belvalin.data.iptv

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every item in the libraries of a signed-in Media Server, for the screens that look across the
 * whole server at once (discovery). The list is kept in memory per server and user, and loaded
 * again only when [getItems] is asked to refresh or nothing is kept yet.
 */
object MediaServerLibraryRepository {
    private val mutex = Mutex()
    private val itemsByAccount = mutableMapOf<String, List<MediaServerMediaItem>>()

    /**
     * A library that fails to load fails the whole list, so a partial server never replaces the
     * kept one. Items listed in more than one library appear once.
     */
    suspend fun getItems(
        session: MediaServerSession,
        refresh: Boolean = false,
    ): Result<List<MediaServerMediaItem>> = mutex.withLock {
        val key = "${session.provider.name}|${session.serverUrl}|${session.userId}"
        if (!refresh) itemsByAccount[key]?.let { return@withLock Result.success(it) }
        val libraries = MediaServerClient.getLibraries(session).getOrElse { return@withLock Result.failure(it) }
        val items = mutableListOf<MediaServerMediaItem>()
        for (library in libraries) {
            items += MediaServerClient.getLibraryItems(session, library).getOrElse { return@withLock Result.failure(it) }
        }
        val loaded = items.distinctBy { it.id }
        itemsByAccount[key] = loaded
        Result.success(loaded)
    }
}

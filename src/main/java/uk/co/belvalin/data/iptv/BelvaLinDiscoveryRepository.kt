/*
 * Moves discovery loading onto the IO dispatcher and returns loadDiscovery's result unchanged. The
 * mutable sample field holds one media-server session, a timestamp and an item list, and is
 * visible only inside the module.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BelvaLinDiscoveryRepository {
    internal var sample: Sample? = null

    suspend fun load(
        context: Context,
        iptv: XtreamSession?,
        server: MediaServerSession?,
        moviesAllowed: Boolean,
        seriesAllowed: Boolean,
        preferences: BelvaLinDiscoveryPreferences,
        saved: List<BelvaLinWatchlistEntry>,
        refresh: Boolean = false,
        includeSaved: Boolean = false,
    ): BelvaLinDiscoveryResult = withContext(Dispatchers.IO) {
        // Arguments are positional, so this order, with context after saved, must match
        // loadDiscovery's parameters.
        loadDiscovery(iptv, server, preferences, saved, context, moviesAllowed, seriesAllowed, refresh, includeSaved)
    }


    internal data class Sample(
        val session: MediaServerSession,
        val at: Long,
        val items: List<MediaServerMediaItem>,
    )
}

/*
 * Passes every argument unchanged to discoverAll inside a coroutineScope, so the call suspends
 * until all work started in that scope ends, and a failure cancels the rest.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.coroutineScope

suspend fun loadDiscovery(
    iptv: XtreamSession?,
    server: MediaServerSession?,
    preferences: BelvaLinDiscoveryPreferences,
    saved: List<BelvaLinWatchlistEntry>,
    context: Context,
    moviesAllowed: Boolean,
    seriesAllowed: Boolean,
    refresh: Boolean,
    includeSaved: Boolean,
): BelvaLinDiscoveryResult = coroutineScope {
    discoverAll(
        iptv, server, preferences, saved,
        context, moviesAllowed, seriesAllowed,
        refresh, includeSaved,
    )
}

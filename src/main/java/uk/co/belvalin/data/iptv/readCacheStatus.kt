/*
 * Finds a session's guide cache, in memory first and then on disk, and reports its status only
 * while its time window is still usable.
 */
package uk.co.belvalin.data.iptv

import android.content.Context

internal fun readCacheStatus(session: XtreamSession, context: Context): XtreamGuideClient.GuideCacheStatus? {
    val sessionKey = XtreamGuideClient.buildSessionKey(session)
    var snapshot = XtreamGuideClient.findUsableMemoryCache(sessionKey)
        ?: XtreamGuideClient.readDiskCache(context.applicationContext, sessionKey)?.also {
            // A disk hit becomes the memory cache before the window check, so it stays cached even
            // when no status is returned.
            XtreamGuideClient.cachedGuide = it
        }
    // A cache whose time window is no longer usable reports no status.
    snapshot = snapshot
        ?.takeIf { with(XtreamGuideClient) { it.isWindowUsable() } }
    return snapshot?.let { with(XtreamGuideClient) { it.toStatus() } }
}

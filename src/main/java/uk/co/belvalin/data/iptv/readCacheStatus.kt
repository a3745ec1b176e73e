package uk.co.belvalin.data.iptv

import android.content.Context

private fun readCacheStatus(session: XtreamSession, context: Context): XtreamGuideClient.GuideCacheStatus? {
    val sessionKey = XtreamGuideClient.buildSessionKey(session)
    // A disk hit is also stored as the in-memory guide, so later reads skip the disk.
    var snapshot = XtreamGuideClient.findUsableMemoryCache(sessionKey)
        ?: XtreamGuideClient.readDiskCache(context.applicationContext, sessionKey)?.also {
            XtreamGuideClient.cachedGuide = it
        }
    // A cache whose time window is no longer usable reports no status.
    snapshot = snapshot
        ?.takeIf { XtreamGuideClient.isWindowUsable(it) }
    // Null when there is no cache at all or its window is stale.
    return snapshot?.let { XtreamGuideClient.toStatus(it) }
}

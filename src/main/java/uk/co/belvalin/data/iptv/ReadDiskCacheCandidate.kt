/*
 * Reads a session's disk cache by delegating straight to readDiskCache.
 */
package uk.co.belvalin.data.iptv

import android.content.Context

internal fun XtreamGuideClient.readDiskCacheCandidate(
    appContext: Context,
    sessionKey: String,
) = readDiskCache(appContext, sessionKey)

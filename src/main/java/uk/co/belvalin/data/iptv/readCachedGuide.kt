/*
 * Reads the guide cache stored on disk for the given session key.
 */
package uk.co.belvalin.data.iptv

import android.content.Context

internal fun readCachedGuide(
    appContext: Context,
    sessionKey: String,
): XtreamGuideClient.GuideCache? = XtreamGuideClient.readDiskCache(appContext, sessionKey)

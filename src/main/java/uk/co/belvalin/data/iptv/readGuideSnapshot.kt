/*
 * Reads a session's disk guide cache, using the application context of whatever context is given.
 */
package uk.co.belvalin.data.iptv

import android.content.Context

internal fun readGuideSnapshot(context: Context, sessionKey: String): XtreamGuideClient.GuideCache? {
    return XtreamGuideClient.readDiskCache(context.applicationContext, sessionKey)
}

/*
 * Reads the session's snapshot from the disk cache, using the application context.
 */
package uk.co.belvalin.data.iptv

import android.content.Context

fun XtreamContentRepository.readDiskCacheSnapshot(context: Context, sessionKey: String): XtreamContentRepository.Snapshot? =
    XtreamContentRepository.readDiskCache(context.applicationContext, sessionKey)

/*
 * Deletes the session's cache file; thrown exceptions become a failed Result.
 */
package uk.co.belvalin.data.iptv

import android.content.Context

internal fun XtreamGuideClient.deleteDiskCacheResult(
    appContext: Context,
    sessionKey: String,
): Result<Boolean> = runCatching { cacheFile(appContext, sessionKey).delete() }

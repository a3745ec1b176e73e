/*
 * Deletes the session's cache file, with any thrown exception wrapped in the Result.
 */
package uk.co.belvalin.data.iptv

import android.content.Context

fun XtreamContentRepository.deleteCacheFile(context: Context, sessionKey: String): Result<Boolean> = runCatching {
    XtreamContentRepository.cacheFile(context.applicationContext, sessionKey).delete()
}

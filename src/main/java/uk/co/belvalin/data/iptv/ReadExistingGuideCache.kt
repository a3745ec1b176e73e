/*
 * Wraps XtreamGuideClient.readDiskCache for the session key as a suspend function value that takes
 * a coroutine scope.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ReadExistingGuideCache(private val appContext: Context?, private val sessionKey: String) :
	suspend (CoroutineScope) -> XtreamGuideClient.GuideCache? {
	override suspend fun invoke(scope: CoroutineScope): XtreamGuideClient.GuideCache? {
		// appContext must be non-null by the time this runs.
		return XtreamGuideClient.readDiskCache(appContext!!, sessionKey)
	}
}

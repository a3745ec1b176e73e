/*
 * Wraps a disk write of an updated guide cache as a suspend function value run with a coroutine
 * scope.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class WriteUpdatedGuideCache(private val context: Context, private val updated: XtreamGuideClient.GuideCache) :
	suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Uses the application context rather than the context passed in.
		XtreamGuideClient.writeDiskCache(context.applicationContext, updated)
	}
}

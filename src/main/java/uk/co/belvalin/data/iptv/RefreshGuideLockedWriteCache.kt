/*
 * Wraps a disk write of one guide cache as a suspend function value run with a coroutine scope.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class RefreshGuideLockedWriteCache(
	private val context: Context,
	private val cache: XtreamGuideClient.GuideCache,
) : suspend (CoroutineScope) -> Unit {
	/**
	 * Passes the context as given, whereas WriteUpdatedGuideCache passes the application context.
	 */
	override suspend fun invoke(scope: CoroutineScope) {
		XtreamGuideClient.writeDiskCache(context, cache)
	}
}

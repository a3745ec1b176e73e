/*
 * Adapts an optional text callback to the four-argument guide-refresh progress shape, using only
 * the done and total counts.
 */
package uk.co.belvalin.data.iptv

internal class RefreshGuideLockedFallbackProgress(
	private val onProgress: ((String) -> Unit)?,
) : suspend (Map<String, List<XtreamEpgProgramme>>, Set<String>, Int, Int) -> Unit {
	override suspend fun invoke(programmes: Map<String, List<XtreamEpgProgramme>>, channelIds: Set<String>, done: Int, total: Int) {
		// With done 3 and total 10 it sends "Caching TV Guide • 3 / 10"; a null callback does
		// nothing.
		onProgress?.invoke("Caching TV Guide • $done / $total")
	}
}

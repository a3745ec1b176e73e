/*
 * Merges the mapped and newly loaded programmes and passes them to an optional progress callback
 * with a done count and the total stream count.
 */
package uk.co.belvalin.data.iptv

private suspend fun reportCategoryProgress(
    mapped: Map<String, List<XtreamEpgProgramme>>,
    loaded: Map<String, List<XtreamEpgProgramme>>,
    loadedCount: Int,
    cachedStreamIds: Set<String>,
    streams: List<XtreamStream>,
    onProgress: (suspend (Map<String, List<XtreamEpgProgramme>>, Int, Int) -> Unit)?,
) {
    // Loaded entries overwrite mapped ones that have the same key.
    val snapshot = buildMap {
        putAll(mapped)
        putAll(loaded)
    }
    onProgress?.invoke(
        snapshot,
        (cachedStreamIds.size + loadedCount).coerceAtMost(streams.size),
        streams.size,
    )
}

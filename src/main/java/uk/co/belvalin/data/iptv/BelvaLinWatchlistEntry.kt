/*
 * Describes a saved watchlist item; its key joins source, kind name and media ID, e.g.
 * "src:IPTV_MOVIE:42".
 */
package uk.co.belvalin.data.iptv

data class BelvaLinWatchlistEntry(
    val sourceKey: String,
    val sourceName: String,
    val kind: BelvaLinWatchlistKind,
    val mediaId: String,
    val title: String,
    val year: String? = null,
    val savedAt: Long = System.currentTimeMillis(),
) {
    val key: String get() = "$sourceKey:${kind.name}:$mediaId"
}

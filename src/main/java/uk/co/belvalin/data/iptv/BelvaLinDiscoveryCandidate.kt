/*
 * Describes one watchlist entry for ranking; only the entry is required.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinDiscoveryCandidate(
    val entry: BelvaLinWatchlistEntry,
    val genres: Set<String> = emptySet(),
    val category: String? = null,
    val categoryName: String? = null,
    val rating: Double? = null,
    val played: Boolean = false,
)

/*
 * Liked watchlist entries and hidden strings, both empty by default.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinDiscoveryPreferences(
    val liked: List<BelvaLinWatchlistEntry> = emptyList(),
    val hidden: Set<String> = emptySet(),
)

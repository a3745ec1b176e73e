/*
 * Bundles discovered items with the identifiers of sources that failed to load.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinDiscoveryResult(
    val items: List<BelvaLinDiscoveryItem>,
    val failedSources: Set<String>,
)

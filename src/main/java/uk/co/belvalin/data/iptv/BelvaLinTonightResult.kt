/*
 * Holds the options found, the checking flag, failed sources, and checked against requested
 * counts.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinTonightResult(
    val options: List<BelvaLinTonightOption>,
    val checking: Boolean,
    val failedSources: Set<String>,
    val checked: Int,
    val requested: Int
)

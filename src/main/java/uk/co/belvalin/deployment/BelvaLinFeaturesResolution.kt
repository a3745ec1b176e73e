/*
 * Pairs resolved feature switches with a flag marking whether they came from cache.
 */
package uk.co.belvalin.deployment

data class BelvaLinFeaturesResolution(
    val features: BelvaLinFeatures = BelvaLinFeatures(),
    val fromCache: Boolean = false
)

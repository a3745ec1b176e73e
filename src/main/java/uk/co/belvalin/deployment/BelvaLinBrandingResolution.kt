/*
 * Pairs a branding result with a flag marking whether it came from cache; both have plain
 * defaults.
 */
package uk.co.belvalin.deployment

data class BelvaLinBrandingResolution(
    val branding: BelvaLinBranding = BelvaLinBranding(),
    val fromCache: Boolean = false
)

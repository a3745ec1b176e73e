package uk.co.belvalin.deployment

/**
 * Defaults give the unrestricted BelvaLinRestrictions and fromCache false.
 */
data class BelvaLinRestrictionsResolution(
    val restrictions: BelvaLinRestrictions = BelvaLinRestrictions(),
    val fromCache: Boolean = false,
)

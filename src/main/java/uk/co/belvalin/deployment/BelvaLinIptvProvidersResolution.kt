/*
 * Provider list with cache and error status; defaults mean empty, not cached, no error.
 */
package uk.co.belvalin.deployment

data class BelvaLinIptvProvidersResolution(
    val providers: List<BelvaLinIptvProvider> = emptyList(),
    val fromCache: Boolean = false,
    val errorMessage: String? = null,
)

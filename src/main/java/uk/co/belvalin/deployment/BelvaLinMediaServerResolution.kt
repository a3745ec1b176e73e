/*
 * Media server outcome; defaults mean unmanaged, no URL, not cached and no error.
 */
package uk.co.belvalin.deployment

data class BelvaLinMediaServerResolution(
    val managed: Boolean = false,
    val serverUrl: String? = null,
    val fromCache: Boolean = false,
    val errorMessage: String? = null,
)

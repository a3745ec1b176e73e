/*
 * Saved Xtream login; display name and managed provider fields default to null.
 */
package uk.co.belvalin.data.iptv

data class StoredXtreamCredentials(
    val id: String,
    val serverUrl: String,
    val username: String,
    val password: String,
    val displayName: String? = null,
    val managedProviderId: String? = null,
    val managedProviderName: String? = null,
)

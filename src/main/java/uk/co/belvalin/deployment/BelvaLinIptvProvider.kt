/*
 * Holds one IPTV provider's id, name and server URL; isDefault defaults to false.
 */
package uk.co.belvalin.deployment

data class BelvaLinIptvProvider(
    val id: String,
    val name: String,
    val serverUrl: String,
    val isDefault: Boolean = false,
)

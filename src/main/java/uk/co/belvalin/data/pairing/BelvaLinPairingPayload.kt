/*
 * Carries what a pairing delivers: the target kind, the server URL, the credentials and optional
 * names.
 */
package uk.co.belvalin.data.pairing

data class BelvaLinPairingPayload(
    val type: BelvaLinPairingTarget,
    val displayName: String?,
    val serverUrl: String,
    val username: String,
    val password: String,
    val mediaServerProvider: String?,
)

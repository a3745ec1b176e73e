/*
 * Holds one pairing's id, claim token, code, expiry time in milliseconds, key pair and QR URL.
 */
package uk.co.belvalin.data.pairing

import java.security.KeyPair

data class BelvaLinPairingSession(
    val id: String,
    val claimToken: String,
    val code: String,
    val expiresAtMs: Long,
    val keyPair: KeyPair,
    val qrUrl: String,
)

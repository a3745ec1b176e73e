/*
 * Each poll of a pairing gives one of these: still waiting, connected, a delivered payload, or
 * expiry or a remote error with a message.
 */
package uk.co.belvalin.data.pairing

sealed interface BelvaLinPairingPollResult {
    data object Waiting : BelvaLinPairingPollResult
    data object Connected : BelvaLinPairingPollResult
    data class Payload(val payload: BelvaLinPairingPayload) : BelvaLinPairingPollResult
    data class Expired(val message: String) : BelvaLinPairingPollResult
    data class RemoteError(val message: String) : BelvaLinPairingPollResult
}

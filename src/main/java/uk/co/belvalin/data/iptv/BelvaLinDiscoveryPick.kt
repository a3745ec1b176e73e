/*
 * Holds a ranked candidate with its reason text and score.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinDiscoveryPick(val candidate: BelvaLinDiscoveryCandidate, val reason: String, val score: Double)

/*
 * Pairs a key with its list of options and a reason string.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinTonightPick(val key: String, val options: List<BelvaLinTonightOption>, val reason: String)

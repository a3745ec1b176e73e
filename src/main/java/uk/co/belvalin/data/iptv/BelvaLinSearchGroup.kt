/*
 * Grouping output: a group key and its members' distinct candidate keys.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinSearchGroup(
    val key: String,
    val members: List<String>,
)

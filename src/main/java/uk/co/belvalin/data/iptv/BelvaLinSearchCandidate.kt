/*
 * Search result fed into grouping: key, source, title, year, kind.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinSearchCandidate(
    val key: String,
    val sourceName: String,
    val title: String,
    val year: String?,
    val kind: BelvaLinSearchKind,
)

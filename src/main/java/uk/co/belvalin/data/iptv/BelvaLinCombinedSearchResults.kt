/*
 * Merged search output; a true failed flag means that source's data is an empty fallback.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinCombinedSearchResults(
    val iptv: IptvSearchResults,
    val mediaServer: List<MediaServerMediaItem>,
    val iptvFailed: Boolean,
    val mediaServerFailed: Boolean,
)

/*
 * Pairs a ranked pick with an optional image URL and media objects.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinDiscoveryItem(
    val pick: BelvaLinDiscoveryPick,
    val imageUrl: String?,
    val movie: XtreamMovie? = null,
    val series: XtreamSeries? = null,
    val server: MediaServerMediaItem? = null,
)

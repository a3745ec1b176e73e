/*
 * Behaves like OpenDiscoveryItem, with the same constructor parameters and the same delegation to
 * openDiscoveryItem; only the class differs.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinDiscoveryItem
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries

internal class OpenDiscoveryItemAlt(
    private val item: BelvaLinDiscoveryItem,
    private val onMovie: (XtreamMovie) -> Unit,
    private val onSeries: (XtreamSeries) -> Unit,
    private val onServer: (MediaServerMediaItem) -> Unit
) : () -> Unit {
    /**
     * Argument order differs from the constructor: the handlers come first and the item last.
     */
    override fun invoke() = openDiscoveryItem(onMovie, onSeries, onServer, item)
}

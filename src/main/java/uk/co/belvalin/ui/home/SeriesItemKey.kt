/*
 * Maps an index to a key by passing items[index] to key.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.FavouriteSeries

class SeriesItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<FavouriteSeries>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Adapts a per-movie key function to an index-based one by looking up items.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamMovie

internal class MoviesContentItemKey(
    private val key: (XtreamMovie) -> Any,
    private val items: List<XtreamMovie>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

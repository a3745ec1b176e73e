/*
 * Turns a list index into a lazy-list key by passing it, with its category, to key.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamCategory

internal class LiveTvCategoryItemKey(
    private val key: (Int, XtreamCategory) -> Any,
    private val items: List<XtreamCategory>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

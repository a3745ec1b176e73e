package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamCategory

/** Looks up the item key for the category at the given index. */
private class SeriesCategoryKey(
    private val key: (Int, XtreamCategory) -> Any,
    private val items: List<XtreamCategory>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // The index must be within items, or the lookup throws before the key function runs.
        return key(i, items[i])
    }
}

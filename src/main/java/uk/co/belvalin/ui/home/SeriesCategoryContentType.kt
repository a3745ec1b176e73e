package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamCategory

/** Category items share no content type. */
private class SeriesCategoryContentType(
    private val items: List<XtreamCategory>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still checks the bound, so an out-of-range index throws instead of returning
        // null.
        items[i]
        return null
    }
}

package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamCategory

/**
 * Content-type lookup for the category list; every category shares the null type.
 */
internal class LiveTvCategoryItemType(
    private val items: List<XtreamCategory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items get no content type; the lookup only checks the index.
        items[index]
        return null
    }
}

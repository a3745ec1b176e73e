package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamCategory

/**
 * Every category row shares one content type, so the result is always null.
 */
internal fun rememberCategoryItemContentTypeFactory(items: List<XtreamCategory>): (Int) -> String? = { index ->
    // The item is read only so that an invalid index still fails.
    items[index]
    null
}

/*
 * Maps a list index to the caller's key for the category at that index.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamCategory

internal fun rememberCategoryItemKeyFactory(
    items: List<XtreamCategory>,
    key: (Int, XtreamCategory) -> Any,
): (Int) -> Any = { index -> key(index, items[index]) }

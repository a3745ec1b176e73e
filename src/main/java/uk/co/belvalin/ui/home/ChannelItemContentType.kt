package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamStream

/**
 * Every channel row shares one content type, so the result is always null.
 */
internal fun rememberChannelItemContentTypeFactory(items: List<XtreamStream>): (Int) -> String? = { index ->
    // The item is read only so that an invalid index still fails.
    items[index]
    null
}

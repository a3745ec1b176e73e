/*
 * Maps a list index to the caller's key for the stream at that index.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamStream

internal fun rememberChannelItemKeyFactory(
    items: List<XtreamStream>,
    key: (Int, XtreamStream) -> Any,
): (Int) -> Any = { index -> key(index, items[index]) }

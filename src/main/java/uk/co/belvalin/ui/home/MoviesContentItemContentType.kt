/*
 * Adapts a per-movie content-type function to the index-based form, reading each movie from items.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamMovie

internal class MoviesContentItemContentType(
    private val contentType: (XtreamMovie) -> Any?,
    private val items: List<XtreamMovie>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts a per-movie content-type lambda to index-based lookup by reading the movie from items.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.FavouriteMovie

class MovieItemContentType(
    private val contentType: (FavouriteMovie) -> Any?,
    private val items: List<FavouriteMovie>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

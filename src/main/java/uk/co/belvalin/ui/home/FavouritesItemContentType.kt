/*
 * Maps a lazy-list index to the content type of the favourite at that position, for item reuse.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.FavouriteCategory

class FavouritesItemContentType(
    private val contentType: (FavouriteCategory) -> Any?,
    private val items: List<FavouriteCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}

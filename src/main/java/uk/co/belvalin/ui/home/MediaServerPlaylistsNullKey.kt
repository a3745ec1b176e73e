/*
 * A key function that returns null for every item, whatever the item is.
 */
package uk.co.belvalin.ui.home

private object MediaServerPlaylistsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

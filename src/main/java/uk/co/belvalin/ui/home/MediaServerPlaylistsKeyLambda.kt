/*
 * Turns an item-based key function into an index-based one by calling key on items[index].
 */
package uk.co.belvalin.ui.home

private class MediaServerPlaylistsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

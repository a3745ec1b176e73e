package uk.co.belvalin.ui.home

/**
 * Maps a list index to the key of the item at that index; throws on out-of-range indices.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }

package uk.co.belvalin.ui.home

/**
 * Maps a list index to the content type of the item at that index; throws on out-of-range indices.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }

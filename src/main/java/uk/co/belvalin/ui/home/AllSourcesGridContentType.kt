package uk.co.belvalin.ui.home

// Maps a grid index to the content type of the item at that index.
private class AllSourcesGridContentType(private val contentTypeOf: (Any) -> Any, private val items: List<Any>) : (Any?) -> Any {
    /**
     * The index arrives as Any? and is cast to Number, so any other type throws.
     */
    override fun invoke(index: Any?): Any = contentTypeAt((index as Number).toInt())
    fun contentTypeAt(index: Int): Any = contentTypeOf(items[index])
}

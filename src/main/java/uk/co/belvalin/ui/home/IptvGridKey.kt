package uk.co.belvalin.ui.home

// Maps a grid index to the key of the item at that index.
private class IptvGridKey(private val keyOf: (Any) -> Any, private val items: List<Any>) : (Any?) -> Any {
    /**
     * The index arrives as Any?; a non-Number argument throws ClassCastException.
     */
    override fun invoke(index: Any?): Any = keyAt((index as Number).toInt())
    fun keyAt(index: Int): Any = keyOf(items[index])
}

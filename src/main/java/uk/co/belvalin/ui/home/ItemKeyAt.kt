package uk.co.belvalin.ui.home

/** Returns the key of the item at the given index. */
private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

package uk.co.belvalin.ui.home

// Maps a list index to the key of the item at that index.
class CategoryItemKeyLookup(
	private val key: (Any?) -> Any?,
	private val items: List<*>,
) : (Int) -> Any? {
	/**
	 * Throws if index is outside items.
	 */
	override fun invoke(index: Int): Any? {
		return key.invoke(items[index])
	}
}

package uk.co.belvalin.ui.home

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLookup(
	private val contentType: (Any?) -> Any?,
	private val items: List<*>,
) : (Int) -> Any? {
	/**
	 * Throws if index is outside items.
	 */
	override fun invoke(index: Int): Any? {
		return contentType.invoke(items[index])
	}
}

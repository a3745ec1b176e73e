package uk.co.belvalin.ui.home

/**
 * Content-type lookup for the same list; every item shares the null type.
 */
class ItemsIndexedContentType(private val items: List<*>) : (Int) -> Any? {
  // Items have no content type; the item is still looked up so the index is checked.
  override operator fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}

/*
 * Builds each lazy-list item key by passing its index and item to key.
 */
package uk.co.belvalin.ui.home

class ItemsIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<*>) : (Int) -> Any {
  override operator fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}

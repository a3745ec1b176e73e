/*
 * Turns an (index, item) key function into one taking only an index.
 */
package uk.co.belvalin.ui.home

class ItemKeyWithIndexAt(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}

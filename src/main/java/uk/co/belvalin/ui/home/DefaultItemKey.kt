/*
 * A key function that returns null for every item, whatever is passed.
 */
package uk.co.belvalin.ui.home

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}

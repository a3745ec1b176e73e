/*
 * Key function that ignores its argument and returns null for any item.
 */
package uk.co.belvalin.ui.home

object MovieNullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

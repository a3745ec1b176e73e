/*
 * Key function that returns null for every item and so supplies no key.
 */
package uk.co.belvalin.ui.home

object WatchlistItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}

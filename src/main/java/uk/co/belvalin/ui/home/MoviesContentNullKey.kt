/*
 * Key function that maps any item to null, ignoring its argument.
 */
package uk.co.belvalin.ui.home

private object MoviesContentNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

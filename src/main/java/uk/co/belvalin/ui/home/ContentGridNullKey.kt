/*
 * A key function that ignores its item and always returns null.
 */
package uk.co.belvalin.ui.home

private object ContentGridNullKey : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}

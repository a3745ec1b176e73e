/*
 * A content-type function that ignores its item and always returns null.
 */
package uk.co.belvalin.ui.home

internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}

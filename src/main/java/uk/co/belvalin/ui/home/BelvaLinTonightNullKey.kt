/*
 * A key function that returns null for any input, ignoring it.
 */
package uk.co.belvalin.ui.home

internal object BelvaLinTonightNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}

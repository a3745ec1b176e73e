/*
 * Content-type or key selector that ignores its item and always yields null.
 */
package uk.co.belvalin.ui.home

internal object BelvaLinRecordingDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

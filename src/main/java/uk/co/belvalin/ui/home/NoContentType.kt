/*
 * Content-type lambda that reports null for every item it receives.
 */
package uk.co.belvalin.ui.home

private object NoContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}

/*
 * Item content-type function that gives every item no content type.
 */
package uk.co.belvalin.ui.home

private object MediaServerContinueWatchingNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

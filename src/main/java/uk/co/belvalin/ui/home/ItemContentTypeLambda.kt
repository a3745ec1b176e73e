/*
 * Adapts a per-item content-type function to an index-based one via items.
 */
package uk.co.belvalin.ui.home

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items' bounds throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-item key lambda into a per-index one by passing items[index] to it.
 */
package uk.co.belvalin.ui.home

/**
 * Index lookup into items; an index outside the list throws.
 */
internal class ChannelGroupItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}

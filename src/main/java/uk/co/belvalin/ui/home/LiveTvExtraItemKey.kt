/*
 * The same index-to-key adapter, here over untyped extra items.
 */
package uk.co.belvalin.ui.home

internal class LiveTvExtraItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

package uk.co.belvalin.ui.home

/**
 * Index lookup into items; an index outside the list throws.
 */
internal class ItemKey67(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p0: Int): Any? = key.invoke(items[p0])
}

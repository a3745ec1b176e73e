/*
 * Turns a grid index into the key that the supplied function gives for that item.
 */
package uk.co.belvalin.ui.home

private class ContentGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any = key(items[i])
}

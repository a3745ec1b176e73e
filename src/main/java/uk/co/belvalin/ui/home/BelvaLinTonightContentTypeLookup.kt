/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package uk.co.belvalin.ui.home

@Suppress("FunctionName", "UNCHECKED_CAST")
internal class BelvaLinTonightContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

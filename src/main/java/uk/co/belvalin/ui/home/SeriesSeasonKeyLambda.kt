/*
 * Adapts a key function taking index and entry to the index-only form the rail asks for.
 */
package uk.co.belvalin.ui.home

/** Season rail itemsIndexed key accessor. */
internal class SeriesSeasonKeyLambda(
  private val key: (Int, Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(index, items[index])
}

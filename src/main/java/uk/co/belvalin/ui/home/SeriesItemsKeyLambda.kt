package uk.co.belvalin.ui.home

/** Grid items key accessor for the series browse grid. */
internal class SeriesItemsKeyLambda(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * The index must be within items; the key function sees the item itself, never its position.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}

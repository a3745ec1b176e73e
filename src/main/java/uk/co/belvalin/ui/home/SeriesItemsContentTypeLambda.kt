package uk.co.belvalin.ui.home

/** Grid items contentType accessor for the series browse grid. */
internal class SeriesItemsContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * The index must be within items; contentType is derived from the item alone.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}

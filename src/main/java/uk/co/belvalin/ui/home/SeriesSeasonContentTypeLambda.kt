package uk.co.belvalin.ui.home

/** Season rail itemsIndexed contentType accessor. */
internal class SeriesSeasonContentTypeLambda(
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * Reading items[index] keeps the bounds check; every season shares the null content type.
   */
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}

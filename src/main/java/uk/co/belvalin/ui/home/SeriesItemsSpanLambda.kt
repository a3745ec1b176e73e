/*
 * Adapts a per-entry span function to the index-based form the lazy grid asks for, passing the
 * scope through unchanged.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Grid items span accessor for the series browse grid. */
internal class SeriesItemsSpanLambda(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * The index must lie within items or the lookup throws.
   */
  override fun invoke(
    scope: LazyGridItemSpanScope,
    index: Int,
  ): GridItemSpan = span(scope, items[index])
}

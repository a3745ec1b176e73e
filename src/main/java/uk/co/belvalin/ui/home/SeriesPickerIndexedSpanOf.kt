/*
 * Adapts an index-aware span function to the grid's index form, passing the span scope, the index
 * and the episode at that index.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import uk.co.belvalin.data.iptv.MediaServerEpisode

private class SeriesPickerIndexedSpanOf(
  private val span: (LazyGridItemSpanScope, Int, Any) -> GridItemSpan,
  private val items: List<MediaServerEpisode>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(scope, index, items[index])
}

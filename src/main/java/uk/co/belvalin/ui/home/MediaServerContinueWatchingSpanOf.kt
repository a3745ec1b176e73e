/*
 * Adapts a per-item span function to the index-based form the lazy grid uses, passing the span
 * scope through unchanged and reading the resume item at the index.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import uk.co.belvalin.data.iptv.MediaServerResumeItem

private class MediaServerContinueWatchingSpanOf(
  private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
  private val items: List<MediaServerResumeItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(scope, items[index])
}

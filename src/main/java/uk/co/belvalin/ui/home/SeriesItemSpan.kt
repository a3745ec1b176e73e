/*
 * Adapts a per-series span function to the grid's index-based span callback by looking up the
 * series at the given index in items before delegating to span.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import uk.co.belvalin.data.iptv.FavouriteSeries

class SeriesItemSpan(
    private val span: (LazyGridItemSpanScope, FavouriteSeries) -> GridItemSpan,
    private val items: List<FavouriteSeries>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

/*
 * Adapts a per-movie span function to the grid's index-based span callback by looking up the movie
 * at the given index in items before delegating to span.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import uk.co.belvalin.data.iptv.FavouriteMovie

class MovieItemSpan(
    private val span: (LazyGridItemSpanScope, FavouriteMovie) -> GridItemSpan,
    private val items: List<FavouriteMovie>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

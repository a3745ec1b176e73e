/*
 * Adapts a per-movie grid span function to the index-based form a lazy grid takes. The span scope
 * passes through unchanged, and each index is resolved against items.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import uk.co.belvalin.data.iptv.XtreamMovie

private class MoviesContentItemSpan(
    private val span: (LazyGridItemSpanScope, XtreamMovie) -> GridItemSpan,
    private val items: List<XtreamMovie>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

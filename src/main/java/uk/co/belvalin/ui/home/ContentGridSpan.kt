/*
 * Turns a grid index into a span by calling the supplied span function on the item at that index,
 * inside the span scope.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ContentGridSpan(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        scope.span(items[i])
}

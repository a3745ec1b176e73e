/*
 * Renders one entry of a lazy category row. The instance is passed as the item content lambda. It
 * looks up the category at the given index and wraps a MovieCategoryItem in a box 164 dp wide,
 * highlighting it when it matches the selected category. A click hands the category, the search
 * query state and the selection state to handleCategoryClick.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import uk.co.belvalin.data.iptv.XtreamCategory

internal class MoviesContentIndexedItem(
    private val items: List<XtreamCategory>,
    private val firstCategoryFocus: FocusRequester?,
    private val movieSearchQuery: MutableState<String>,
    private val selectedCategory: MutableState<XtreamCategory?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        // Categories are matched by id, not by identity, so an equal-id copy still shows as
        // selected; a null selection highlights nothing.
        val isSelected = selectedCategory.value?.id == category.id
        Box(
            modifier =
                Modifier.width(164.dp),
        ) {
            MovieCategoryItem(
                category = category,
                isSelected = isSelected,
                // Only the first category receives the initial focus.
                focusRequester = if (index == 0) firstCategoryFocus else null,
                onClick = { handleCategoryClick(category, movieSearchQuery, selectedCategory) },
            )
        }
    }
}

/*
 * Draws one category tile in a lazy list at a fixed 164 dp width, marked selected when its id
 * matches the selected category's id. A click always empties the series search query, but assigns
 * the selected category only when the clicked id differs, so clicking the current tile leaves that
 * state untouched.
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

/** Renders the category entry at the given index; selecting it clears the search query. */
@Composable
private fun LazyItemScope.SeriesCategoryItemContent(
    items: List<XtreamCategory>,
    index: Int,
    firstCategoryFocus: FocusRequester,
    seriesSearchQuery: MutableState<String>,
    selectedCategory: MutableState<XtreamCategory?>,
) {
    val category = items[index]
    Box(Modifier.width(164.dp)) {
        // Only the tile at index 0 gets firstCategoryFocus; the others pass null.
        SeriesCategoryItem(
            category = category,
            selected = selectedCategory.value?.id == category.id,
            focusRequester = if (index == 0) firstCategoryFocus else null,
            onClick = {
                seriesSearchQuery.value = ""
                if (selectedCategory.value?.id != category.id) {
                    selectedCategory.value = category
                }
            },
        )
    }
}

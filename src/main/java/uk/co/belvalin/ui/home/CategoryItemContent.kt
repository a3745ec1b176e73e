/*
 * Builds one row of a lazy category list: it takes the category at an index, marks it selected
 * when its id equals the shared selected id, and gives the row a click action that writes that id
 * back.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import uk.co.belvalin.data.iptv.XtreamCategory

class CategoryItemContent(
    private val items: List<XtreamCategory>,
    private val firstCategoryFocus: FocusRequester,
    private val selectedCategoryIdState: MutableState<String>,
    private val categoriesState: MutableState<List<XtreamCategory>>,
) {
    /** Item content for the category list's [items]. */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Only the category equal to the first entry of categoriesState gets the focus requester,
        // so an empty list leaves every row without it.
        MultiViewPickerRow(
            category.name,
            category.id == selectedCategoryIdState.value,
            if (category == categoriesState.value.firstOrNull()) Modifier.focusRequester(firstCategoryFocus) else Modifier,
            remember(selectedCategoryIdState, category) { SelectCategoryIdAction(category, selectedCategoryIdState) },
        )
    }
}

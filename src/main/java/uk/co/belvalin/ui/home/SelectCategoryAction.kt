/*
 * Category click handler: it always clears the movie search text, then sets the selected category
 * only when its id differs, so reselecting an equal-id category keeps the existing object.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import uk.co.belvalin.data.iptv.XtreamCategory

internal class SelectCategoryAction(
    private val category: XtreamCategory,
    private val movieSearchQueryDelegate: MutableState<String>,
    private val selectedCategoryDelegate: MutableState<XtreamCategory?>
) : () -> Unit {
    override fun invoke() {
        var movieSearchQuery by movieSearchQueryDelegate
        movieSearchQuery = ""
        var selectedCategory by selectedCategoryDelegate
        if (selectedCategory?.id != category.id) {
            selectedCategory = category
        }
    }
}

/*
 * A no-argument callback that writes its category's id into the shared selected-category state,
 * replacing any earlier selection.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.XtreamCategory

internal class SelectCategoryIdAction(
    private val category: XtreamCategory,
    private val selectedCategoryIdState: MutableState<String>,
) : () -> Unit { override fun invoke() { selectedCategoryIdState.value = category.id } }

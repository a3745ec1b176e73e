/*
 * Click handler for a category row in the TV guide. It selects that category, leaves the guide
 * pane and moves focus back to the category list.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope

internal class TvGuideCategoryClick(
    private val index: Int,
    private val playerController: LiveTvPlayerController,
    private val itemScope: LazyItemScope,
    private val selectedCategoryIndex: androidx.compose.runtime.MutableState<Int>,
    private val guidePaneActive: androidx.compose.runtime.MutableState<Boolean>,
    private val categoryFocus: androidx.compose.ui.focus.FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // Playback stops only when the user switches to a different category. Clicking the
        // category that is already selected keeps the current stream playing.
        if (readSelectedCategoryIndex(selectedCategoryIndex) != index) {
            playerController.stop()
        }
        writeSelectedCategoryIndex(selectedCategoryIndex, index)
        setGuidePaneActive(guidePaneActive, false)
        // Any exception from requestFocus is swallowed, so a failed focus request does not undo
        // the selection made above.
        runCatching { categoryFocus.requestFocus() }
    }
}

/*
 * Moves from a category row into the programme guide. It selects the category, then hands the
 * shared channel, selection, time and focus state to enterGuidePane, which does the switch itself.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamStream

internal class TvGuideCategoryEnterGuide(
    private val index: Int,
    private val selectedCategoryIndex: androidx.compose.runtime.MutableState<Int>,
    private val channels: androidx.compose.runtime.MutableState<List<XtreamStream>>,
    private val guidePaneActive: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedChannelIndex: androidx.compose.runtime.MutableState<Int>,
    private val nowEpochSeconds: androidx.compose.runtime.MutableLongState,
    private val cursorEpochSeconds: androidx.compose.runtime.MutableLongState,
    private val windowStartEpochSeconds: androidx.compose.runtime.MutableLongState,
    private val guideFocus: androidx.compose.ui.focus.FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // Unlike the plain category click, this does not stop playback, even when the index
        // differs from the current selection. It only records the category before entering the
        // guide.
        writeSelectedCategoryIndex(selectedCategoryIndex, index)
        enterGuidePane(
            channels,
            guidePaneActive,
            selectedChannelIndex,
            nowEpochSeconds,
            cursorEpochSeconds,
            windowStartEpochSeconds,
            guideFocus
        )
    }
}

/*
 * Supplies the item content for a lazy list of categories: each row reads its category, derives
 * selected and play-allowed flags from shared state, and passes TvGuideCategoryItem remembered
 * play and select callbacks built by categoryPlayAction and categorySelectAction.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamStream

@Composable
internal fun rememberCategoryItemContent(
    items: List<XtreamCategory>,
    selectedCategoryIndexState: MutableState<Int>,
    playerController: LiveTvPlayerController?,
    guidePaneActiveState: MutableState<Boolean>,
    channelsState: MutableState<List<XtreamStream>>,
    selectedChannelIndexState: MutableState<Int>,
    cursorEpochSecondsState: MutableLongState,
    windowStartEpochSecondsState: MutableLongState,
    categoryFocus: FocusRequester,
    nowEpochSecondsState: MutableLongState,
    guideFocus: FocusRequester,
): @Composable LazyItemScope.(Int) -> Unit {
    // An index outside items throws here, so the list's item count must match items.size.
    return { index ->
        val category = items[index]
        // Reading the state values inside the item lambda makes each row recompose when the
        // selected category or the guide pane flag changes; playing is allowed only while the
        // guide pane is inactive.
        val selected = index == selectedCategoryIndexState.value
        val canPlay = !guidePaneActiveState.value
        // Here this is the row's LazyItemScope, used both as a key and as an argument; values
        // captured but not listed as keys, such as categoryFocus, are kept from the first
        // remembered call until a key changes.
        val onCategoryClick = remember(
            selectedCategoryIndexState,
            index,
            playerController,
            guidePaneActiveState,
            this,
        ) {
            categoryPlayAction(
                index,
                playerController,
                this,
                selectedCategoryIndexState,
                guidePaneActiveState,
                categoryFocus,
            )
        }
        val onCategorySelected = remember(
            selectedCategoryIndexState,
            index,
            channelsState,
            guidePaneActiveState,
            selectedChannelIndexState,
            cursorEpochSecondsState,
            windowStartEpochSecondsState,
        ) {
            categorySelectAction(
                index,
                selectedCategoryIndexState,
                channelsState,
                guidePaneActiveState,
                selectedChannelIndexState,
                nowEpochSecondsState,
                cursorEpochSecondsState,
                windowStartEpochSecondsState,
                guideFocus,
            )
        }
        TvGuideCategoryItem(
            category = category,
            selected = selected,
            canPlay = canPlay,
            onPlay = onCategoryClick,
            onSelect = onCategorySelected,
        )
    }
}

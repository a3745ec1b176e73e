/*
 * Draws one Live TV category row. It reads the category at the given index and derives its
 * selected and favourite flags from shared Compose state. It picks a focus target from that state
 * as well. It then passes CategoryItem a select handler and a favourite-toggle handler, each
 * remembered for that category.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

internal class LiveTvCategoryItemContent(
    private val items: List<XtreamCategory>,
    private val firstCategoryFocus: FocusRequester,
    private val selectLiveTvCategory: (XtreamCategory) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val favourites: MutableState<BelvaLinFavourites>,
    private val favouriteStore: BelvaLinFavouriteStore,
    private val session: XtreamSession,
    private val customGroups: MutableState<List<BelvaLinChannelGroup>>,
    private val recentChannels: MutableState<List<XtreamStream>>,
    private val selectedCategory: MutableState<XtreamCategory?>,
    private val favouriteFeedback: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val category = items[index]
        val favourite = favourites.value.isCategoryFavourite(category.id)
        // Example: with no custom groups, no recent channels and no favourite channels, row 0
        // takes firstCategoryFocus and rows 1 and 2 get null; a single custom group is enough to
        // take it off every category row.
        CategoryItem(
            category = category,
            selected = selectedCategory.value?.id == category.id,
            isFavourite = favourite,
            focusRequester = if (
                customGroups.value.isEmpty() &&
                recentChannels.value.isEmpty() &&
                favourites.value.channels.isEmpty() &&
                index == 0
            ) {
                firstCategoryFocus
            } else {
                null
            },
            canFavourite = true,
            onSelect = remember(selectLiveTvCategory, category) { LiveTvCategoryChoose(selectLiveTvCategory, category) },
            onToggleFavourite = remember(coroutineScope, category, favouriteStore, session, favourites, favouriteFeedback) {
                // Keyed remember keeps the same handler across recompositions and builds a new one
                // only when the category or any captured scope, store, session or state changes.
                LiveTvCategoryFavouriteClick(coroutineScope, category, favouriteStore, session, favourites, favouriteFeedback)
            }
        )
    }
}

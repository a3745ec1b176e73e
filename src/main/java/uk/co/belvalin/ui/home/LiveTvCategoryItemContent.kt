package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * Draws one provider category row, which, unlike a custom group, can be made a favourite.
 */
internal class LiveTvCategoryItemContent(
    private val items: List<XtreamCategory>,
    private val firstCategoryFocus: FocusRequester,
    private val selectLiveTvCategory: (XtreamCategory?) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val favourites: MutableState<BelvaLinUserFavourites>,
    private val favouriteStore: BelvaLinFavouriteStore,
    private val session: XtreamSession,
    private val customGroups: MutableState<List<BelvaLinChannelGroup>>,
    private val recentChannels: MutableState<List<XtreamChannel>>,
    private val selectedCategory: MutableState<XtreamCategory?>,
    private val favouriteFeedback: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Same skip test as the group rows: 146 under mask 147 means unchanged and not forced.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            val category = items[index]
            composer.startReplaceGroup(-664983290)
            sourceInformation(composer, "CN(index,category)*1796@47082L164,1802@47291L1237,1774@46322L2232:LiveTvContent.kt#wmjq0q")
            // Read on every recomposition so the favourite mark follows the current favourites
            // state.
            val favourite = favourites.value.isCategoryFavourite(category.id)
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
                onSelect = { selectLiveTvCategory(category) },
                onToggleFavourite = {
                    coroutineScope.launch {
                        // The store returns the full updated favourites, which replace the state
                        // as a whole.
                        val updated = favouriteStore.toggleCategory(session, category)
                        favourites.value = updated
                        // The message is chosen from the returned state rather than the old flag,
                        // so it reports the actual outcome of the toggle.
                        favouriteFeedback.value = if (updated.isCategoryFavourite(category.id)) {
                            "${category.name} added to favourites"
                        } else {
                            "${category.name} removed from favourites"
                        }
                    }
                }
            )
            // Closes the replace group opened before the row.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}

/*
 * Renders one row of a lazy list of favourite categories, picked by index: a tap opens the
 * category and a long press toggles it through the favourite store. Both callbacks are remembered
 * and keyed on their inputs, so they are rebuilt only when those inputs change. The toggle writes
 * into the shared favourites and feedback states.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.FavouriteCategory
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.XtreamSession

class FavouritesItemContent(
    private val items: List<FavouriteCategory>,
    private val onOpenLiveCategory: (FavouriteCategory) -> Unit,
    private val session: XtreamSession?,
    private val coroutineScope: CoroutineScope,
    private val favourites: MutableState<BelvaLinFavourites>,
    private val favouriteStore: BelvaLinFavouriteStore,
    private val feedback: MutableState<String?>,
) : @Composable (LazyItemScope, Int)  -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or get throws IndexOutOfBoundsException.
        val category: FavouriteCategory = items.get(index)
        // Keying on category gives a new callback when a different category lands at this index.
        val onPlay: () -> Unit = remember(onOpenLiveCategory, category) { FavouriteCategoryOpen(onOpenLiveCategory, category) }
        // Removing goes through the toggle, whose returned favourites replace the shown ones.
        val onRemove: () -> Unit = remember(session, coroutineScope, favourites, favouriteStore, category) {
            ToggleCategoryFavouriteLauncher(session, coroutineScope, favouriteStore, category, favourites, feedback)
        }
        FavouriteCategoryCard(category = category, onClick = onPlay, onLongClick = onRemove)
    }
}

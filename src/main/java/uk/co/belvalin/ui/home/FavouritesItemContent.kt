package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.FavouriteCategory
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.XtreamSession

class FavouritesItemContent(
    private val items: List<FavouriteCategory>,
    private val onOpenLiveCategory: (FavouriteCategory) -> Unit,
    private val session: XtreamSession,
    private val coroutineScope: CoroutineScope,
    private val favourites: MutableState<List<FavouriteCategory>>,
    private val favouriteStore: BelvaLinFavouriteStore,
    private val feedback: MutableState<String?>,
) : @Composable (LazyItemScope, Int)  -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category: FavouriteCategory = items.get(index)
        // Keyed on the category so each row keeps a stable callback across recompositions.
        val onPlay: () -> Unit = remember(onOpenLiveCategory, category) { { onOpenLiveCategory(category) } }
        // Removing launches on the given scope, then reloads the whole list from the store so the
        // shown favourites match what was stored.
        val onRemove: () -> Unit = remember<() -> Unit>(session, coroutineScope, favourites, favouriteStore, category) { { coroutineScope.launch {
            category.key.also { key ->
                favouriteStore.remove(session.serverUrl, session.username, "live", key)
                val defaultValue: List<FavouriteCategory> = emptyList<FavouriteCategory>()
                // An empty list is the fallback when the store has nothing for this server and
                // user.
                favourites.setValue(favouriteStore.list(session.serverUrl, session.username, "live", defaultValue))
                // Shown after the reload, using the removed category's name.
                feedback.setValue("Removed ${category.name} from DVR requests.")
            }
        } } }
        FavouriteCategoryCard(category = category, onPlay = onPlay, onRemove = onRemove)
    }
}

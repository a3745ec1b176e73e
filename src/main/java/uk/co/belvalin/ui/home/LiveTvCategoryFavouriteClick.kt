/*
 * Click handler that toggles one category's favourite flag in a launched coroutine and reports the
 * result through two shared Compose states. It reads the current flag, asks the favourite store to
 * toggle it for the session, then stores the returned favourites and a feedback message.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSession

internal class LiveTvCategoryFavouriteClick(
    private val coroutineScope: CoroutineScope,
    private val category: XtreamCategory,
    private val favouriteStore: BelvaLinFavouriteStore,
    private val session: XtreamSession,
    private val favouritesState: MutableState<BelvaLinFavourites>,
    private val favouriteFeedbackState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // Read before the toggle, so the message describes the change made rather than the new
            // state.
            val wasFavourite = favouritesState.value.isCategoryFavourite(category.id)
            val nextFavourites = try {
                favouriteStore.toggleCategory(session, category)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends quietly instead of showing the
                // failure message.
                throw e
            } catch (e: Exception) {
                // On failure the favourites state keeps its old value and only this message
                // changes.
                favouriteFeedbackState.value = "Could not update this category. Try again."
                return@launch
            }
            favouritesState.value = nextFavourites
            favouriteFeedbackState.value = if (wasFavourite) "Removed from Favourites" else "Added to Favourites"
        }
    }
}

/*
 * Click handler that toggles one channel's favourite flag in a launched coroutine and updates
 * several shared Compose states from the store's result. It reads the old flag, toggles through
 * the favourite store for the session, publishes the new favourites, adjusts the channel list and
 * selection when the favourites category is open, then sets a feedback message. A failing toggle
 * leaves every state as it was except the message.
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
import uk.co.belvalin.data.iptv.XtreamStream

internal class LiveTvChannelFavouriteClick(
    private val coroutineScope: CoroutineScope,
    private val stream: XtreamStream,
    private val favouriteStore: BelvaLinFavouriteStore,
    private val session: XtreamSession,
    private val favouritesState: MutableState<BelvaLinFavourites>,
    private val selectedCategoryState: MutableState<XtreamCategory?>,
    private val channelsState: MutableState<List<XtreamStream>>,
    private val categoriesState: MutableState<List<XtreamCategory>>,
    private val favouriteFeedbackState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // Captured before the toggle, so the closing message reflects what changed.
            val wasFavourite = favouritesState.value.isChannelFavourite(stream.id)
            val nextFavourites = try {
                favouriteStore.toggleChannel(session, stream)
            } catch (e: CancellationException) {
                // Rethrown so cancellation stops the coroutine rather than being reported as a
                // failed update.
                throw e
            } catch (e: Exception) {
                favouriteFeedbackState.value = "Could not update this channel. Try again."
                return@launch
            }
            favouritesState.value = nextFavourites
            // While the favourites category is shown, refresh its list and leave it once it is empty.
            if (selectedCategoryState.value?.id == "__belvalin_favourite_channels__") {
                // The list keeps the order of the stored favourites, converted back to streams.
                channelsState.value = nextFavourites.channels.map { it.toXtreamStream() }
                if (nextFavourites.channels.isEmpty()) {
                    // Falls back to the first loaded category, or null when no categories are
                    // loaded.
                    selectedCategoryState.value = categoriesState.value.firstOrNull()
                }
            }
            favouriteFeedbackState.value = if (wasFavourite) "Removed from Favourites" else "Added to Favourites"
        }
    }
}

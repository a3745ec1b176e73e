/*
 * Toggles a single channel's favourite flag in the favourite store and feeds the updated
 * favourites into the shared home state through updateFavourites. This uses the same two-level
 * error handling as the category toggle: any ordinary exception becomes a channel-specific
 * message, and cancellation is passed on.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.deployment.BelvaLinFeatures

/**
 * The channel is identified by its XtreamStream. The categories, groups and selection state are
 * passed along because updateFavourites rebuilds them from the new favourites.
 */
private suspend fun toggleChannelFavourite(
    store: BelvaLinFavouriteStore,
    session: XtreamSession,
    stream: XtreamStream,
    orderedCategories: List<XtreamCategory>,
    selectedCategoryIndex: MutableState<Int>,
    features: BelvaLinFeatures,
    groups: MutableState<List<BelvaLinChannelGroup>>,
    categories: MutableState<List<XtreamCategory>>,
    categoryPreferences: MutableState<BelvaLinIptvCategoryPreferences?>,
    favourites: MutableState<BelvaLinFavourites>,
    errorMessage: MutableState<String?>,
) {
    try {
        // If this throws, the state is left as it was, and the outer handler sets the error
        // message.
        val updated = store.toggleChannel(session, stream)
        try {
            updateFavourites(
                orderedCategories,
                selectedCategoryIndex,
                features,
                groups,
                categories,
                categoryPreferences,
                favourites,
                updated
            )
        } catch (e: CancellationException) {
            // Cancellation must not be turned into an error message, or a cancelled coroutine
            // would look like a failed toggle.
            throw e
        } catch (e: Exception) {
            // This is reached only when the store returned successfully but updating the state
            // threw.
            setErrorMessage(errorMessage, "Could not update this channel. Try again.")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setErrorMessage(errorMessage, "Could not update this channel. Try again.")
    }
}

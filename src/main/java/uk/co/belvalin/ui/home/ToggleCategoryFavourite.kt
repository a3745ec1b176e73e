/*
 * Toggles a category's favourite flag through the favourite store, then applies the returned
 * favourites to the home screen's Compose state through updateFavourites. A failure in either step
 * shows the same message in errorMessage. Coroutine cancellation is rethrown so the calling scope
 * still stops.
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
import uk.co.belvalin.deployment.BelvaLinFeatures

/**
 * This must be called from a coroutine because the store call suspends. The favourites applied to
 * state are the value the store returns, not a copy flipped locally.
 */
private suspend fun toggleCategoryFavourite(
    store: BelvaLinFavouriteStore,
    session: XtreamSession,
    category: XtreamCategory,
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
        // If this throws, no UI state has been touched yet, and the outer catch reports the error.
        val updated = store.toggleCategory(session, category)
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
            // Rethrown rather than shown to the user, because Kotlin coroutine cancellation uses
            // this exception type.
            throw e
        } catch (e: Exception) {
            // At this point the store call has already succeeded, so only applying its result to
            // the state has failed.
            setErrorMessage(errorMessage, "Could not update this category. Try again.")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setErrorMessage(errorMessage, "Could not update this category. Try again.")
    }
}

/*
 * A suspending step that toggles one category in the favourites store, writes the returned
 * favourites to shared Compose state and then sets a feedback message.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.FavouriteCategory
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSession

internal class ToggleCategoryFavouriteAction(
	private val favouriteStore: BelvaLinFavouriteStore,
	private val session: XtreamSession,
	private val category: FavouriteCategory,
	private val favouritesDelegate: MutableState<BelvaLinFavourites>,
	private val feedbackDelegate: MutableState<String?>,
) : suspend () -> Unit {
	override suspend fun invoke() {
		// The favourite's id and name are copied into an XtreamCategory, the type the store takes.
		favouritesDelegate.value =
			favouriteStore.toggleCategory(
				session,
				XtreamCategory(
					id = category.id,
					name = category.name,
				),
			)
		// This line runs only if the store call returns; an exception skips both state writes.
		feedbackDelegate.value = "Removed from Favourites"
	}
}

/*
 * A suspending step that converts one channel to an XtreamStream, toggles it in the favourites
 * store, stores the returned favourites in shared state and sets a feedback message.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.FavouriteChannel
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamSession

internal class ToggleChannelFavouriteAction(
	private val favouriteStore: BelvaLinFavouriteStore,
	private val session: XtreamSession,
	private val channel: FavouriteChannel,
	private val favouritesDelegate: MutableState<BelvaLinFavourites>,
	private val feedbackDelegate: MutableState<String?>,
) : suspend () -> Unit {
	override suspend fun invoke() {
		favouritesDelegate.value = favouriteStore.toggleChannel(session, channel.toXtreamStream())
		// This line is skipped when the store call throws, leaving the favourites state unchanged.
		feedbackDelegate.value = "Removed from Favourites"
	}
}

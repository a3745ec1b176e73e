/*
 * Starts playback of one favourite channel and passes all favourites as the list it plays within.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.FavouriteChannel
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamStream

internal class FavouriteChannelPlay(
	private val onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit,
	private val channel: FavouriteChannel,
	private val favouritesDelegate: MutableState<BelvaLinFavourites>,
) : () -> Unit {
	override fun invoke() {
		// Favourites are read at click time, so with favourites A, B, C, clicking B sends B and
		// [A, B, C].
		onPlayChannel(
			channel.toXtreamStream(),
			favouritesDelegate.value.channels.map { favouriteChannel ->
				favouriteChannel.toXtreamStream()
			},
		)
	}
}

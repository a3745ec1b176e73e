/*
 * Renders one favourite channel row of a lazy list as a card. A click plays the channel among all
 * favourites, and a long click toggles its favourite entry in the store.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.FavouriteChannel
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

class FavouriteChannelItem(
	private val items: List<FavouriteChannel>,
	private val favouritesDelegate: MutableState<BelvaLinFavourites>,
	private val onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit,
	private val session: XtreamSession?,
	private val coroutineScope: CoroutineScope,
	private val favouriteStore: BelvaLinFavouriteStore,
	private val feedbackDelegate: MutableState<String?>,
) {
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		index: Int,
	) {
		// Throws if index lies outside items, so the caller must pass indices of this same list.
		val channel = items[index]
		// remember reuses the same click handler across recompositions until one of its keys
		// changes, then builds a new one.
		val onPlay =
			remember(
				onPlayChannel,
				channel,
				favouritesDelegate,
			) {
				FavouriteChannelPlay(onPlayChannel, channel, favouritesDelegate)
			}
		// A long click toggles the channel through the store; with a null session this handler
		// does nothing.
		val onRemove =
			remember(
				session,
				coroutineScope,
				favouriteStore,
				channel,
				favouritesDelegate,
			) {
				ToggleChannelFavouriteLauncher(
					session,
					coroutineScope,
					favouriteStore,
					channel,
					favouritesDelegate,
					feedbackDelegate,
				)
			}
		FavouriteChannelCard(
			channel = channel,
			onClick = onPlay,
			onLongClick = onRemove,
		)
	}
}

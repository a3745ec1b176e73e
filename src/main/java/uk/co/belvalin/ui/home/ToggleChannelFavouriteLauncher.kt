/*
 * A click handler that launches the channel toggle on the given scope; any failure other than
 * cancellation sets the channel error message.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.FavouriteChannel
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamSession

internal class ToggleChannelFavouriteLauncher(
	private val session: XtreamSession?,
	private val coroutineScope: CoroutineScope,
	private val favouriteStore: BelvaLinFavouriteStore,
	private val channel: FavouriteChannel,
	private val favouritesDelegate: MutableState<BelvaLinFavourites>,
	private val feedbackDelegate: MutableState<String?>,
) : () -> Unit {
	override fun invoke() {
		// Without a session nothing is launched and no message appears.
		session?.let {
			coroutineScope.launch {
				try {
					ToggleChannelFavouriteAction(
						favouriteStore,
						it,
						channel,
						favouritesDelegate,
						feedbackDelegate,
					).invoke()
				} catch (e: CancellationException) {
					// Cancellation must propagate so the coroutine ends quietly; this catch stays
					// ahead of Exception, which would also match it.
					throw e
				} catch (e: Exception) {
					feedbackDelegate.value = "Could not update this channel. Try again."
				}
			}
		}
	}
}

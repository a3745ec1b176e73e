/*
 * A click handler that runs the category toggle in a coroutine on the given scope and turns
 * failures into a feedback message.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.FavouriteCategory
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamSession

internal class ToggleCategoryFavouriteLauncher(
	private val session: XtreamSession?,
	private val coroutineScope: CoroutineScope,
	private val favouriteStore: BelvaLinFavouriteStore,
	private val category: FavouriteCategory,
	private val favouritesDelegate: MutableState<BelvaLinFavourites>,
	private val feedbackDelegate: MutableState<String?>,
) : () -> Unit {
	override fun invoke() {
		// With a null session no coroutine is launched and no feedback is shown.
		session?.let {
			coroutineScope.launch {
				try {
					ToggleCategoryFavouriteAction(
						favouriteStore,
						it,
						category,
						favouritesDelegate,
						feedbackDelegate,
					).invoke()
				} catch (e: CancellationException) {
					// This catch must come first: cancellation is also an Exception, so the next
					// catch would otherwise swallow it. Rethrowing lets the coroutine end instead
					// of showing the error message.
					throw e
				} catch (e: Exception) {
					feedbackDelegate.value = "Could not update this category. Try again."
				}
			}
		}
	}
}

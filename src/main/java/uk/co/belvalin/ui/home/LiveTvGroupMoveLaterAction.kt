/*
 * Launches a coroutine that asks the group store to move one group with offset 1, then shows the
 * returned order or an error message.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamSession

internal class LiveTvGroupMoveLaterAction(
	private val coroutineScope: CoroutineScope,
	private val groupStore: BelvaLinChannelGroupStore,
	private val session: XtreamSession,
	private val groupProfileId: String?,
	private val group: BelvaLinChannelGroup,
	private val customGroups: MutableState<List<BelvaLinChannelGroup>>,
	private val favouriteFeedback: MutableState<String?>,
) : () -> Unit {
	override fun invoke() {
		coroutineScope.launch {
			try {
				// invoke returns at once; the suspending store call runs inside the launched
				// coroutine.
				val moved = groupStore.moveGroup(session, groupProfileId, group.id, 1)
				// The shown list changes only if the store call returns without throwing.
				customGroups.value = moved
			} catch (e: CancellationException) {
				// Rethrowing lets cancellation reach the scope instead of being shown as an error.
				throw e
			} catch (e: Exception) {
				// Any other failure leaves the current order on screen.
				favouriteFeedback.value = "Could not save group order. Try again."
			}
		}
	}
}

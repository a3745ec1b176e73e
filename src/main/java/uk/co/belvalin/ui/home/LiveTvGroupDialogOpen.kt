/*
 * Opens the groups dialog for one group by writing three Compose states.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.XtreamStream

internal class LiveTvGroupDialogOpen(
	private val group: BelvaLinChannelGroup,
	private val groupDialogChannel: MutableState<XtreamStream?>,
	private val groupDialogId: MutableState<String?>,
	private val showGroups: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		// Clears any channel left over from an earlier opening, so only the group id is set.
		groupDialogChannel.value = null
		groupDialogId.value = group.id
		showGroups.value = true
	}
}

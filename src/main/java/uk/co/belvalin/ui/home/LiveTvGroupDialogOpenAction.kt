/*
 * Click handler that opens the groups dialog for one stream by setting three shared Compose states
 * together.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.XtreamStream

internal class LiveTvGroupDialogOpenAction(
    private val stream: XtreamStream,
    private val groupDialogChannelState: MutableState<XtreamStream?>,
    private val groupDialogIdState: MutableState<String?>,
    private val showGroupsState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        groupDialogChannelState.value = stream
        // Clears any group id left from an earlier opening before the dialog is shown.
        groupDialogIdState.value = null
        showGroupsState.value = true
    }
}

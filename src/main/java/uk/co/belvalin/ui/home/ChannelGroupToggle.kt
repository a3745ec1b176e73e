/*
 * Builds the click handler for one group entry. In assignment mode with a channel, it runs
 * toggleChannelMembership through mutate. Otherwise, it selects the group by id.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

internal class ChannelGroupToggle(
    private val channel: XtreamStream?,
    private val group: BelvaLinChannelGroup,
    private val assigning: MutableState<Boolean>,
    private val store: BelvaLinChannelGroupStore,
    private val session: XtreamSession,
    private val profileId: String?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onChanged: (List<BelvaLinChannelGroup>) -> Unit,
    private val selectedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // While assigning a channel, clicking a group toggles membership; otherwise it opens the group.
        if (assigning.value && channel != null) {
            // mutate receives the store's returned group list together with busy, error and
            // onChanged.
            scope.mutate(busy, error, onChanged) {
                toggleChannelMembership(
                    store,
                    session,
                    profileId,
                    group,
                    channel,
                )
            }
        } else {
            // Assignment mode with a null channel also reaches this branch, so the group opens
            // instead of a toggle running.
            selectedId.value = group.id
        }
    }
}

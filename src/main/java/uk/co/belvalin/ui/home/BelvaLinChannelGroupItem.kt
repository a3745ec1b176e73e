/*
 * Draws one channel group as a full-width lazy-list button labelled with its name and channel
 * count. While assigning is true, groups holding the current channel's id show a check mark and a
 * selected state. Clicks go to a ChannelGroupToggle that shares this item's busy, error, assigning
 * and selected-id holders, and the button is disabled while busy is true.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

internal class BelvaLinChannelGroupItem(
    private val items: List<BelvaLinChannelGroup>,
    private val channel: XtreamStream?,
    private val coroutineScope: CoroutineScope,
    private val onChanged: (List<BelvaLinChannelGroup>) -> Unit,
    private val store: BelvaLinChannelGroupStore,
    private val session: XtreamSession,
    private val profileId: String?,
    private val assigning: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val selectedId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val group = items[index]
        val assigned = group.channelIds.contains(channel?.id)
        BelvaLinActionButton(
            text = buildString {
                if (assigning.value && assigned) append("✓  ")
                // For a group named News with 12 ids, assigned while assigning, the label reads "✓
                // News  ·  12".
                append(group.name).append("  ·  ").append(group.channelIds.size)
            },
            onClick = remember(channel, coroutineScope, onChanged, store, session, profileId, group) {
                ChannelGroupToggle(
                    channel,
                    group,
                    assigning,
                    store,
                    session,
                    profileId,
                    coroutineScope,
                    busy,
                    error,
                    onChanged,
                    selectedId,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            selected = assigning.value && assigned,
            focusKey = group.id,
        )
    }
}

/*
 * Builds one row of a lazy channel list, showing a row number, the channel, the title of the
 * programme airing now from shared EPG state, and whether the channel is already selected.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream

class ChannelItemContent(
    private val items: List<XtreamStream>,
    private val selectedStreamIds: Set<String>,
    private val previewStreamState: MutableState<XtreamStream?>,
    private val onSelect: (XtreamStream) -> Unit,
    private val programmesByStreamIdState: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    private val nowEpochSecondsState: MutableLongState,
) {
    /** Item content for the channel list's [itemsIndexed]. */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // The programme airing right now, if the EPG has one for this channel
        val currentProgramme = programmesByStreamIdState.value[channel.id].orEmpty().firstOrNull { it.startEpochSeconds <= nowEpochSecondsState.longValue && nowEpochSecondsState.longValue < it.endEpochSeconds }
        // The programme window is half-open, so with now at 1000 a programme ending at 1000 is
        // skipped and one starting at 1000 matches, and no match passes a null title. The row
        // number is index + 1, so index 0 shows 1.
        MultiViewChannelRow(
            index + 1,
            channel,
            currentProgramme?.title,
            selectedStreamIds.contains(channel.id),
            remember(previewStreamState, channel) { PreviewStreamAction(channel, previewStreamState) },
            remember(onSelect, channel) { SelectStreamAction(onSelect, channel) },
        )
    }
}

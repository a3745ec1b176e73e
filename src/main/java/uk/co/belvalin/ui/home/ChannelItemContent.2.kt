package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import uk.co.belvalin.data.iptv.XtreamProgramme
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * Supplies the item content for a lazy list of channel rows: each row reads its stream, its
 * programmes from the shared map and its reminder start times, snapshots selection, guide pane,
 * clock and cursor state, and passes TvGuideChannelRow remembered select and play callbacks built
 * by channelSelectAction and channelPlayAction. The window start comes from a plain parameter, not
 * from state, so it changes only when the caller passes a new value.
 */
@Composable
internal fun rememberChannelItemContent(
    items: List<XtreamStream>,
    reminderStarts: Map<String, Set<Long>>,
    visibleWindowStartEpochSeconds: Long,
    selectedChannelIndexState: MutableState<Int>,
    cursorEpochSecondsState: MutableLongState,
    guidePaneActiveState: MutableState<Boolean>,
    programmeDetailsState: MutableState<XtreamProgramme?>,
    onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
    channelsState: MutableState<List<XtreamStream>>,
    programmesByStreamIdState: MutableState<Map<String, List<XtreamProgramme>>>,
    nowEpochSecondsState: MutableLongState,
    guideFocus: FocusRequester,
): @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val stream = items[index]
        // Channel numbers are one-based: index 0 is shown as 1.
        val streamNumber = index + 1
        // Streams with no reminders or no programmes get an empty set or list rather than null.
        val visibleReminderStartsEpochSeconds = reminderStarts[stream.id].orEmpty()
        val programmes = programmesByStreamIdState.value[stream.id].orEmpty()
        val selected = index == selectedChannelIndexState.value
        val guidePaneActive = guidePaneActiveState.value
        // Reading the clock and cursor here means every composed row recomposes whenever either
        // value changes.
        val nowEpochSeconds = nowEpochSecondsState.longValue
        val cursorEpochSeconds = cursorEpochSecondsState.longValue
        val windowStartEpochSeconds = visibleWindowStartEpochSeconds
        // Only the listed keys rebuild this callback; nowEpochSecondsState and guideFocus are
        // captured from the first call and kept while the keys stay the same.
        val onChannelSelected = remember(
            selectedChannelIndexState,
            index,
            cursorEpochSecondsState,
            guidePaneActiveState,
            programmeDetailsState,
            stream,
            onPlayStream,
            channelsState,
        ) {
            channelSelectAction(
                index,
                guideFocus,
                stream,
                onPlayStream,
                selectedChannelIndexState,
                nowEpochSecondsState,
                cursorEpochSecondsState,
                guidePaneActiveState,
                programmeDetailsState,
                channelsState,
            )
        }
        // Follows the same pattern as the select callback and is keyed without
        // nowEpochSecondsState, so that holder is kept from the first remembered call.
        val onChannelPlay = remember(
            selectedChannelIndexState,
            index,
            cursorEpochSecondsState,
            onPlayStream,
            stream,
            channelsState,
        ) {
            channelPlayAction(
                index,
                onPlayStream,
                stream,
                selectedChannelIndexState,
                nowEpochSecondsState,
                cursorEpochSecondsState,
                channelsState,
            )
        }
        TvGuideChannelRow(
            streamNumber = streamNumber,
            stream = stream,
            programmes = programmes,
            selected = selected,
            guidePaneActive = guidePaneActive,
            nowEpochSeconds = nowEpochSeconds,
            cursorEpochSeconds = cursorEpochSeconds,
            visibleWindowStartEpochSeconds = windowStartEpochSeconds,
            onSelect = onChannelSelected,
            onPlay = onChannelPlay,
            visibleReminderStartsEpochSeconds = visibleReminderStartsEpochSeconds,
        )
    }
}

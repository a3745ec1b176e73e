/*
 * Handles a click on one programme in a channel's guide row. A programme airing now starts
 * playback. Any other programme keeps the guide pane active and focused and opens its details.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusRequester

import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream

internal class TvGuideChannelProgrammeClick(
    private val index: Int,
    private val guideFocus: FocusRequester,
    private val stream: XtreamStream,
    private val onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
    private val selectedChannelIndex: androidx.compose.runtime.MutableState<Int>,
    private val nowEpochSeconds: androidx.compose.runtime.MutableLongState,
    private val cursorEpochSeconds: androidx.compose.runtime.MutableLongState,
    private val guidePaneActive: androidx.compose.runtime.MutableState<Boolean>,
    private val programmeDetails: androidx.compose.runtime.MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>,
    private val channels: androidx.compose.runtime.MutableState<List<XtreamStream>>,
) : (XtreamEpgProgramme) -> Unit {
    override fun invoke(programme: XtreamEpgProgramme) {
        setSelectedChannelIndex(selectedChannelIndex, index)
        // The cursor is set to now, but never earlier than one second after the programme's start.
        // For example, with now at 1000 and a start of 2000, the cursor becomes 2001 and lands
        // inside the future programme.
        setCursorEpochSeconds(cursorEpochSeconds, readNowEpochSeconds(nowEpochSeconds).coerceAtLeast(programme.startEpochSeconds + 1))
        val nowSeconds = System.currentTimeMillis() / 1000
        // The start time is inclusive and the end time exclusive. A programme running from 100 to
        // 200 counts as airing at 100 but not at 200.
        if (programme.startEpochSeconds <= nowSeconds && programme.endEpochSeconds > nowSeconds) {
            onPlayStream(stream, readChannels(channels))
        } else {
            setGuidePaneActive(guidePaneActive, true)
            requestBelvaLinExplicitFocus(guideFocus)
            // The channel and programme are stored together as a pair in programmeDetails, which
            // makes the details state non-null.
            setProgrammeDetails(programmeDetails, stream to programme)
        }
    }
}

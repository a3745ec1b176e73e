/*
 * Click handler for the now-playing entry of a channel in the guide. It marks the channel as
 * selected, moves the time cursor back to the current time and starts playback.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamStream

internal class TvGuideChannelNowClick(
    private val index: Int,
    private val onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
    private val stream: XtreamStream,
    private val selectedChannelIndex: androidx.compose.runtime.MutableState<Int>,
    private val nowEpochSeconds: androidx.compose.runtime.MutableLongState,
    private val cursorEpochSeconds: androidx.compose.runtime.MutableLongState,
    private val channels: androidx.compose.runtime.MutableState<List<XtreamStream>>,
) : () -> Unit {
    override fun invoke() {
        setSelectedChannelIndex(selectedChannelIndex, index)
        setCursorEpochSeconds(cursorEpochSeconds, readNowEpochSeconds(nowEpochSeconds))
        // The channel list is read from state when the click happens, not when the handler is
        // built, so playback receives the list that is current.
        onPlayStream(stream, readChannels(channels))
    }
}

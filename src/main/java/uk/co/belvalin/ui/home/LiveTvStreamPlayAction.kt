/*
 * Click handler that plays its stream, passing along the displayed channel list the stream was
 * chosen from.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamStream

internal class LiveTvStreamPlayAction(
    private val onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
    private val stream: XtreamStream,
    private val displayedChannels: List<XtreamStream>
) : () -> Unit {
    override fun invoke() {
        onPlayStream(stream, displayedChannels)
    }
}

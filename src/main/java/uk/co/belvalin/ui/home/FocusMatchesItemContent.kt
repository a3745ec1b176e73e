/*
 * Renders one row of a channel-match list by index, and each row plays its match's stream along
 * with the shared playback group.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.sports.SportsChannelResolver

internal class FocusMatchesItemContent(
    private val items: List<Any?>,
    private val onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
    private val playbackGroup: List<XtreamStream>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws if the item at this index is not a ChannelMatch.
        val match = items[index] as SportsChannelResolver.ChannelMatch
        SportsMatchedChannelRow(match) { onPlayStream(match.stream, playbackGroup) }
    }
}

/*
 * Pairs a session with the live stream picked for playback.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

data class LiveTvPlaybackSelection(
    val session: XtreamSession,
    val stream: XtreamStream
)

package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * Pairs a live stream with its player; delayMs defaults to 350 before preview starts.
 */
internal data class BelvaLinHomeLivePreview(
    val session: XtreamSession,
    val stream: XtreamStream,
    val controller: LiveTvPlayerController,
    val delayMs: Long = 350L,
)

/*
 * Groups the session, channel stream and EPG programme that together identify one archived
 * programme to play.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

data class BelvaLinArchivePlayback(
    val session: XtreamSession,
    val channel: XtreamStream,
    val programme: XtreamEpgProgramme,
)

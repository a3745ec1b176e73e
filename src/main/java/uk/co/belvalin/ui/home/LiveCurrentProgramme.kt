/*
 * Gives a live channel's programme as a suspend loader. Each call goes through the programme
 * cache, keyed by the channel's id, and passes it a block that fetches that channel's short EPG
 * list.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpgClient
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

internal class LiveCurrentProgramme(
    private val cache: BelvaLinHomeProgrammeCache,
    private val channel: XtreamStream,
    private val session: XtreamSession,
) : suspend () -> XtreamEpgProgramme? {
    /**
     * The cache is handed a whole list, but this returns one programme, so the cache decides which
     * entry comes back.
     */
    override suspend fun invoke(): XtreamEpgProgramme? =
        cache.load(channel.id) {
            // A failed EPG request yields an empty programme list
            XtreamEpgClient.getShortEpgFast(session, channel.id, 8)
                .getOrNull()
                .orEmpty()
        }
}

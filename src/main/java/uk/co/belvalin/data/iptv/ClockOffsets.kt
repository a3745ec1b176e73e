/*
 * Fetches each candidate stream's short EPG concurrently, pairs it with that stream's programmes
 * from the XML guide, and gathers every clock offset found into one flat list.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.clockOffsets(
    candidates: List<XtreamStream>,
    session: XtreamSession,
    guide: Map<String, List<XtreamEpgProgramme>>,
    channelIdByDisplayKey: Map<String, String>,
): List<Long> {
    return candidates
        .map { stream ->
            async {
                // A failed fetch becomes an empty list instead of throwing.
                val liveRows = XtreamEpgClient.getShortEpg(session, stream.id, 24).getOrNull().orEmpty()
                val xmlRows = XtreamGuideClient.resolveXmlProgrammesForStream(guide, stream, channelIdByDisplayKey)
                XtreamGuideClient.findClockOffsets(liveRows, xmlRows)
            }
        }
        .map { it.await() }
        .flatten()
}

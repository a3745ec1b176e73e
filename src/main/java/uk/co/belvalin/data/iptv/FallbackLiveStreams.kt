/*
 * Fetches live streams for an id directly from XtreamClient.
 */
package uk.co.belvalin.data.iptv

suspend fun XtreamContentRepository.fallbackLiveStreams(
    session: XtreamSession,
    id: String,
): Result<List<XtreamStream>> = XtreamClient.getLiveStreams(session, id)

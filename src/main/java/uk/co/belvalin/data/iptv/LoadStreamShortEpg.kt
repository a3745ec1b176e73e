/*
 * Loads one stream's short EPG through the retry path and tags the outcome with the stream id, so
 * batch callers can match each result to its stream.
 */
package uk.co.belvalin.data.iptv

internal suspend fun XtreamGuideClient.loadStreamShortEpg(
    stream: XtreamStream,
    session: XtreamSession,
    limit: Int,
    preferFullEpg: Boolean,
    maxAttempts: Int,
    fastTransport: Boolean,
): Pair<String, Result<List<XtreamEpgProgramme>>> =
    stream.id to loadShortEpgWithRetry(
        session = session,
        streamId = stream.id,
        limit = limit,
        preferFullEpg = preferFullEpg,
        maxAttempts = maxAttempts,
        fastTransport = fastTransport,
    )

/*
 * Loads short EPG data for many streams concurrently, returning one stream-id and result pair per
 * stream.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Starts every stream's load at once, then awaits the results in batch order.
internal suspend fun XtreamGuideClient.loadShortEpgBatch(
    scope: CoroutineScope,
    batch: List<XtreamStream>,
    session: XtreamSession,
    limit: Int,
    preferFullEpg: Boolean,
    maxAttempts: Int,
    fastTransport: Boolean,
): List<Pair<String, Result<List<XtreamEpgProgramme>>>> =
    batch.map { stream ->
        scope.async {
            // Each child runs in the caller's scope, so cancelling that scope cancels any loads
            // still pending; an empty batch launches nothing and returns an empty list.
            loadStreamShortEpg(
                stream = stream,
                session = session,
                limit = limit,
                preferFullEpg = preferFullEpg,
                maxAttempts = maxAttempts,
                fastTransport = fastTransport,
            )
        }
    }.map { it.await() }

package uk.co.belvalin.data.iptv

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class XtreamGuideClient {

    // Fetches short EPG data for the distinct streams in batches, reports progress after each batch,
    // and returns the programmes of every stream that loaded successfully.
    private suspend fun loadShortEpgForStreams(
        session: XtreamSession,
        streams: List<XtreamStream>,
        limit: Int = 96,
        preferFullEpg: Boolean = true,
        maxAttempts: Int = 3,
        batchSize: Int = 8,
        fastTransport: Boolean = false,
        onProgress: (suspend (
            programmes: Map<String, List<XtreamEpgProgramme>>,
            loadedStreamIds: Set<String>,
            completedStreams: Int,
            totalStreams: Int
        ) -> Unit)? = null
    ): ShortEpgBatchResult {
        if (streams.isEmpty()) {
            return ShortEpgBatchResult(emptyMap(), emptySet())
        }

        val programmesByStream = linkedMapOf<String, List<XtreamEpgProgramme>>()
        val loadedStreamIds = linkedSetOf<String>()
        // Duplicates are dropped by id before batching, so each stream loads once and the progress
        // total counts unique streams.
        val uniqueStreams = streams.distinctBy { it.id }
        uniqueStreams
            .chunked(batchSize.coerceAtLeast(1))
            .forEachIndexed { index, batch ->
                coroutineScope {
                    // Only one batch runs at a time, which caps concurrent requests at batchSize;
                    // a value below 1 is treated as 1.
                    batch.map { stream ->
                        async {
                            // runCatching keeps one failing stream from cancelling its siblings in
                            // the coroutineScope; a failed stream is simply absent from both
                            // results.
                            stream.id to runCatching {
                                loadShortEpgForStream(
                                    session = session,
                                    stream = stream,
                                    limit = limit,
                                    preferFullEpg = preferFullEpg,
                                    maxAttempts = maxAttempts,
                                    fastTransport = fastTransport
                                )
                            }
                        }
                    }.awaitAll()
                }.forEach { (streamId, result) ->
                    result.onSuccess { programmes ->
                        loadedStreamIds += streamId
                        programmesByStream[streamId] = programmes
                    }
                }
                // Progress fires once per batch with snapshot copies, so a callback can keep them
                // while later batches mutate the maps. The completed count is capped at the stream
                // total; for example, 20 streams with batchSize 8 report 8, 16, then 20.
                onProgress?.invoke(
                    programmesByStream.toMap(),
                    loadedStreamIds.toSet(),
                    minOf((index + 1) * batchSize.coerceAtLeast(1), uniqueStreams.size),
                    uniqueStreams.size
                )
            }

        return ShortEpgBatchResult(programmesByStream, loadedStreamIds)
    }

}

package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

/**
 * Shared Continue Watching entry point. Delegates to the provider registered for the session and
 * normalises any failure through [MediaServerClient].
 */
object MediaServerContinueWatchingClient {
    suspend fun getContinueWatching(
        session: MediaServerSession,
        limit: Int = 40,
    ): Result<List<MediaServerResumeItem>> = try {
        // Provider failures and thrown exceptions both pass through the same normaliser, so
        // callers see one failure shape.
        MediaServerProviderRegistry.providerFor(session)
            .getContinueWatching(session, limit)
            .fold(
                onSuccess = { Result.success(it) },
                onFailure = { Result.failure(MediaServerClient.normaliseMediaServerFailure(it)) },
            )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being turned into a failed
        // Result.
        throw e
    } catch (e: Exception) {
        Result.failure(MediaServerClient.normaliseMediaServerFailure(e))
    }
}

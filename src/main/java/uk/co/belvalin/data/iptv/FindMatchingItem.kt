package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

// Prefers an already loaded item and only asks the server when it is missing.
internal suspend fun findMatchingItem(
    serverItems: List<MediaServerMediaItem>,
    server: MediaServerSession,
    reference: BelvaLinWatchlistEntry,
): MediaServerMediaItem? {
    return try {
        serverItems.firstOrNull { it.id == reference.mediaId }
            ?: MediaServerClient.getItem(server, reference.mediaId).getOrNull()
    } catch (error: CancellationException) {
        // Cancellation is rethrown before the general catch so a cancelled lookup stops the caller
        // instead of reading as "not found".
        throw error
    } catch (error: Exception) {
        null
    }
}

/*
 * Loads one season's episodes of a series, ordered by IndexNumber, and hands the raw body to
 * parseEpisodesResponse. The user id goes in the query rather than the path. Errors are wrapped
 * into a Result.failure as in the other loaders.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun EmbyMediaServerProvider.loadEpisodes(
    session: MediaServerSession,
    seriesId: String,
    seasonId: String,
): Result<List<MediaServerEpisode>> = withContext(Dispatchers.IO) {
    try {
        requireEmbySession(session)
        val url = buildApiUrl(
            session.serverUrl,
            listOf("Shows", seriesId, "Episodes"),
            linkedMapOf(
                "UserId" to session.userId,
                "SeasonId" to seasonId,
                "Fields" to "Overview,Genres,PrimaryImageAspectRatio",
                "EnableUserData" to "true",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
                "SortBy" to "IndexNumber",
                "SortOrder" to "Ascending",
            )
        )

        val response = executeAuthenticatedGet(session, url)
        // Any status outside 200 to 299 is thrown with a message from embyHttpMessage and caught
        // below. The caller then gets a failure rather than a partial list.
        if (response.code !in 200..299) {
            throw Exception(embyHttpMessage("load episodes", response.code))
        }
        Result.success(parseEpisodesResponse(response.body))
    } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
        Result.failure(e)
    }
}

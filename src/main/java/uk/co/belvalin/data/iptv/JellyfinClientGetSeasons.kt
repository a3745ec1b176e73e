/*
 * Loads a series' seasons from a Jellyfin server for the session and returns them wrapped in a
 * Result. It first queries the Shows/{seriesId}/Seasons endpoint. Only when that answers outside
 * 2xx does it repeat the query as a non-recursive, Season-only listing of the series' children
 * under the user's Items. Either body goes through parseSeasonsResponse, and cancellation or
 * non-Exception throwables are rethrown instead of being wrapped.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

internal suspend fun JellyfinClient.getSeasonsResult(session: JellyfinSession, seriesId: String): Result<List<JellyfinSeason>> = runCatching {
    val url = buildUrl(
        baseUrl = session.serverUrl,
        pathSegments = listOf("Shows", seriesId, "Seasons"),
        queryParameters = linkedMapOf(
            "UserId" to session.userId,
            "Fields" to "Overview",
            "EnableUserData" to "true",
            "EnableImages" to "true",
            "ImageTypeLimit" to "1",
            "EnableImageTypes" to "Primary"
        )
    )
    val preferredSeasons = executeAuthenticatedGet(session, url)
    // Any 2xx code accepts the first response; a 404 or 500 here falls through to the fallback
    // rather than failing.
    if (preferredSeasons.code in 200..299) {
        return@runCatching parseSeasonsResponse(preferredSeasons.body)
    }

    // The Shows endpoint failed; list the series' season children instead.
    val fallbackUrl = buildUrl(
        baseUrl = session.serverUrl,
        pathSegments = listOf("Users", session.userId, "Items"),
        queryParameters = linkedMapOf(
            "ParentId" to seriesId,
            "Recursive" to "false",
            "IncludeItemTypes" to "Season",
            "Fields" to "Overview",
            "EnableUserData" to "true",
            "EnableImages" to "true",
            "ImageTypeLimit" to "1",
            "EnableImageTypes" to "Primary"
        )
    )
    val fallbackSeasons = executeAuthenticatedGet(session, fallbackUrl)
    // Only the fallback's status decides failure, so when both requests are rejected the error
    // reports the second code.
    if (fallbackSeasons.code !in 200..299) {
        throw Exception(jellyfinHttpMessage("load seasons", fallbackSeasons.code))
    }
    parseSeasonsResponse(fallbackSeasons.body)
}.onFailure { if (it is CancellationException || it !is Exception) throw it }

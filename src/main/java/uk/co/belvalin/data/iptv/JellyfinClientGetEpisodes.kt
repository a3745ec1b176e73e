/*
 * Loads the episodes of one season of a series for the session's user and maps them to
 * MediaServerEpisode values sorted by season, then episode number. Missing fields get fallbacks:
 * the list position stands in for the episode number, "Episode N" for the name, and false or 0 for
 * watch state. Items that are not objects or have no id are skipped. Errors and non-2xx statuses
 * are returned as failures, but cancellation is rethrown.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

suspend fun episodesRequest(session: JellyfinSession, seriesId: String, seasonId: String): Result<List<MediaServerEpisode>> = try {
    val url = JellyfinClient.buildUrl(
        session.serverUrl,
        listOf("Shows", seriesId, "Episodes"),
        linkedMapOf(
            "UserId" to session.userId,
            "SeasonId" to seasonId,
            "Fields" to "Overview",
            "EnableUserData" to "true",
            "EnableImages" to "true",
            "ImageTypeLimit" to "1",
            "EnableImageTypes" to "Primary,Thumb"
        )
    )
    val response = JellyfinClient.executeAuthenticatedGet(session, url)
    if (response.code !in 200..299) throw Exception(JellyfinClient.jellyfinHttpMessage("load episodes", response.code))
    val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
    buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val id = JellyfinClient.cleanString(item.optString("Id")) ?: continue
            // When IndexNumber is absent or null, the position in the reply is used. For example,
            // the third item (index 2) becomes episode 3.
            val episodeNumber = if (item.has("IndexNumber") && !item.isNull("IndexNumber")) item.optInt("IndexNumber", index + 1) else index + 1
            // A missing season number defaults to 0, which sorts such episodes ahead of numbered
            // seasons.
            val seasonNumber = item.optInt("ParentIndexNumber", 0)
            val userData = item.optJSONObject("UserData")
            val imageTags = item.optJSONObject("ImageTags")
            add(
                MediaServerEpisode(
                    id = id,
                    name = JellyfinClient.cleanString(item.optString("Name")) ?: "Episode $episodeNumber",
                    indexNumber = episodeNumber,
                    seasonNumber = seasonNumber,
                    overview = with(JellyfinClient) { item.nullableString("Overview") },
                    runTimeTicks = with(JellyfinClient) { item.readPositiveLong("RunTimeTicks") },
                    primaryImageTag = JellyfinClient.firstNonBlank(
                        JellyfinClient.cleanString(imageTags?.optString("Primary")),
                        JellyfinClient.cleanString(imageTags?.optString("Thumb"))
                    ),
                    played = userData?.optBoolean("Played", false) == true,
                    playbackPositionTicks = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L
                )
            )
        }
    }.sortedWith(compareBy<MediaServerEpisode> { it.seasonNumber }.thenBy { it.indexNumber }).let { Result.success(it) }
} catch (e: Exception) {
    if (e is CancellationException) throw e
    Result.failure(e)
}

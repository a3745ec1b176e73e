/*
 * Loads a series' children and keeps only the season entries, turning them into MediaServerSeason
 * values sorted by season index inside a Result. Children of any other type, or with a blank id,
 * are skipped. Cancellation is rethrown, and any other error becomes Result.failure.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

import org.json.JSONArray

internal suspend fun PlexMediaServerProvider.getSeasonsResult(
    session: MediaServerSession,
    seriesId: String,
): Result<List<MediaServerSeason>> {
    return try {
        val children = executeContainerGet(
            session = session,
            path = "/library/metadata/$seriesId/children",
        ).optJSONArray("Metadata") ?: JSONArray()
        val seasons = buildList {
            for (index in 0 until children.length()) {
                val item = children.optJSONObject(index) ?: continue
                if (!item.optString("type").equals("season", ignoreCase = true)) continue
                val id = ratingKey(item)
                if (id.isBlank()) continue
                // A missing index reads as 0, which gives the bare name "Season" and sorts ahead
                // of numbered seasons. For example, index 3 with a blank title becomes "Season 3".
                val seasonNumber = item.optInt("index", 0)
                add(
                    MediaServerSeason(
                        id = id,
                        name = item.optString("title").trim().ifBlank {
                            if (seasonNumber > 0) "Season $seasonNumber" else "Season"
                        },
                        indexNumber = seasonNumber,
                        primaryImageTag = nullableString(item, "thumb"),
                    ),
                )
            }
        }
        // The sort is stable, so seasons that share an index keep the server's order.
        Result.success(seasons.sortedBy { it.indexNumber })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

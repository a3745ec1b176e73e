/*
 * Fetches series categories, the series catalogue and one series' seasons and episodes from an
 * Xtream-style API, running on the IO dispatcher and returning a Result. Each call builds a URL
 * from the session's server, username, password and an action name. The two list calls let
 * XtreamApiTransport map every object of a JSON array and drop entries mapped to null. The details
 * call parses the whole text body and backfills gaps from the XtreamSeries it was given. Raw
 * fields go through cleanString, and firstNonBlank chooses between alternative key spellings.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

object XtreamSeriesClient {
    /**
     * Entries without a readable category_id are dropped. Names are cut to 512 characters and
     * default to "Series". distinctBy keeps the first entry for each repeated id.
     */
    suspend fun getSeriesCategories(session: XtreamSession): Result<List<XtreamCategory>> = withContext(Dispatchers.IO) {
        return@withContext try {
            Result.success(
                XtreamApiTransport.executeObjectArray(
                    url = buildApiUrl(session, "get_series_categories"),
                    operation = "Series categories",
                    maxItems = 20_000
                ) { item ->
                    val id = item.readId("category_id") ?: return@executeObjectArray null
                    XtreamCategory(id, cleanString(item.optString("category_name"))?.take(512) ?: "Series")
                }.distinctBy { it.id }
            )
        } catch (e: Exception) {
            // Any exception from the request, the parsing or the mapping becomes a failed Result
            // instead of propagating.
            Result.failure(e)
        }
    }

    /**
     * A new pool is made on every call, so pooled category strings are shared only within one
     * catalogue.
     */
    suspend fun getSeries(session: XtreamSession, categoryId: String? = null): Result<List<XtreamSeries>> = withContext(Dispatchers.IO) {
        try {
            val pool = XtreamStringPool()
            Result.success(
                buildApiUrl(session, "get_series", linkedMapOf<String, String>().apply { if (!categoryId.isNullOrBlank()) put("category_id", categoryId) }).let {
                    // Each field is length-capped. Cover prefers "cover" over "cover_big", and
                    // rating prefers "rating" over "rating_5based". The item's own category_id
                    // wins over the requested one, with an empty string as the last resort. If the
                    // pool returns null, the same unpooled value is used.
                    XtreamApiTransport.executeObjectArray(it, "Series catalogue", maxItems = 200_000) { item ->
                        XtreamSeries(
                            item.readId("series_id") ?: return@executeObjectArray null,
                            cleanString(item.optString("name"))?.take(768) ?: "Series",
                            XtreamApiTransport.normaliseAssetUrl(session.serverUrl, firstNonBlank(cleanString(item.optString("cover")), cleanString(item.optString("cover_big")))),
                            pool.value(cleanString(item.optString("category_id"))?.take(128) ?: categoryId.orEmpty()) ?: cleanString(item.optString("category_id"))?.take(128) ?: categoryId.orEmpty(),
                            cleanString(item.optString("plot"))?.take(4096),
                            cleanString(item.optString("genre"))?.take(512),
                            firstNonBlank(cleanString(item.optString("rating")), cleanString(item.optString("rating_5based")))?.take(32),
                            firstNonBlank(cleanString(item.optString("releaseDate")), cleanString(item.optString("releasedate")))?.take(64),
                            XtreamApiTransport.normaliseAssetUrl(session.serverUrl, item.opt("backdrop_path").readBackdrop())
                        )
                    }
                }
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getSeriesDetails(session: XtreamSession, series: XtreamSeries): Result<XtreamSeriesDetails> = withContext(Dispatchers.IO) {
        try {
            // The response is an object keyed by sections, not an array, so it is read as text. A
            // non-object body makes the constructor throw, which ends in a failed Result.
            val root = JSONObject(executeRequest(buildApiUrl(session, "get_series_info", mapOf("series_id" to series.id))))
            val info = root.optJSONObject("info") ?: JSONObject()
            val episodesRoot = root.optJSONObject("episodes") ?: JSONObject()
            // Season numbers are the union of the numeric keys of "episodes" and the metadata
            // keys, sorted ascending. For example, episode keys "1", "2" and "x" plus metadata for
            // seasons 0 and 1 give [0, 1, 2]; "x" is ignored.
            val seasonInfo = parseSeasonMetadata(root.opt("seasons"))
            val seasonNumbers = buildSet {
                episodesRoot.keys().forEach { key -> key.toIntOrNull()?.let(::add) }
                seasonInfo.keys.forEach(::add)
            }.sorted()

            val seasons = seasonNumbers.mapNotNull { seasonNumber ->
                val episodesJson = episodesRoot.optJSONArray(seasonNumber.toString()) ?: JSONArray()
                val episodes = buildList {
                    for (index in 0 until episodesJson.length()) {
                        val item = episodesJson.optJSONObject(index) ?: continue
                        // Episodes that are not objects or have no usable id are skipped, but they
                        // still occupy an index.
                        val id = item.readId("id") ?: continue
                        val episodeInfo = item.optJSONObject("info") ?: JSONObject()
                        // A missing episode_num falls back to position plus one. For example, the
                        // entry at index 2 becomes episode 3 and, without any title, is titled
                        // "Episode 3".
                        val episodeNumber = item.readInt("episode_num") ?: (index + 1)
                        add(
                            XtreamEpisode(
                                id = id,
                                title = firstNonBlank(cleanString(item.optString("title")), cleanString(episodeInfo.optString("name")), "Episode $episodeNumber") ?: "Episode $episodeNumber",
                                episodeNumber = episodeNumber,
                                seasonNumber = item.readInt("season") ?: seasonNumber,
                                containerExtension = cleanString(item.optString("container_extension")),
                                imageUrl = firstNonBlank(cleanString(episodeInfo.optString("movie_image")), cleanString(item.optString("movie_image"))),
                                plot = firstNonBlank(cleanString(episodeInfo.optString("plot")), cleanString(item.optString("plot"))),
                                duration = cleanString(episodeInfo.optString("duration")),
                                rating = cleanString(episodeInfo.optString("rating")),
                                releaseDate = firstNonBlank(cleanString(episodeInfo.optString("releasedate")), cleanString(episodeInfo.optString("releaseDate")))
                            )
                        )
                    }
                }
                // A season with no surviving episodes is omitted even when metadata exists for it,
                // such as season 0 in the example above.
                if (episodes.isEmpty()) return@mapNotNull null
                val season = seasonInfo[seasonNumber]
                XtreamSeason(
                    number = seasonNumber,
                    name = firstNonBlank(season?.let { cleanString(it.optString("name")) }, "Season $seasonNumber") ?: "Season $seasonNumber",
                    coverUrl = firstNonBlank(season?.let { cleanString(it.optString("cover_big")) }, season?.let { cleanString(it.optString("cover")) }),
                    overview = season?.let { cleanString(it.optString("overview")) },
                    airDate = season?.let { cleanString(it.optString("air_date")) },
                    episodes = episodes.sortedBy { it.episodeNumber }
                )
            }

            // Each field prefers the info block and then the catalogue values of the passed
            // series. Director, cast and runtime have no catalogue fallback.
            Result.success(
                XtreamSeriesDetails(
                    id = series.id,
                    name = firstNonBlank(cleanString(info.optString("name")), series.name) ?: series.name,
                    coverUrl = firstNonBlank(cleanString(info.optString("cover")), cleanString(info.optString("cover_big")), series.coverUrl),
                    backdropUrl = firstNonBlank(info.opt("backdrop_path").readBackdrop(), series.backdropUrl),
                    plot = firstNonBlank(cleanString(info.optString("plot")), series.plot),
                    genre = firstNonBlank(cleanString(info.optString("genre")), series.genre),
                    rating = firstNonBlank(cleanString(info.optString("rating")), cleanString(info.optString("rating_5based")), series.rating),
                    releaseDate = firstNonBlank(cleanString(info.optString("releaseDate")), cleanString(info.optString("releasedate")), series.releaseDate),
                    director = cleanString(info.optString("director")),
                    cast = cleanString(info.optString("cast")),
                    episodeRuntime = firstNonBlank(cleanString(info.optString("episode_run_time")), cleanString(info.optString("episode_runtime"))),
                    seasons = seasons
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Season metadata may arrive either as an array of objects or as an object keyed by season number.
    private fun parseSeasonMetadata(value: Any?): Map<Int, JSONObject> = mutableMapOf<Int, JSONObject>().also { metadata ->
        when (value) {
            is JSONArray -> for (index in 0 until value.length()) {
                val item = value.optJSONObject(index) ?: continue
                // In the array form, season_number wins over id, entries lacking both are skipped,
                // and a later entry with the same number overwrites an earlier one.
                val number = item.readInt("season_number") ?: item.readInt("id") ?: continue
                metadata[number] = item
            }
            is JSONObject -> value.keys().forEach { key ->
                val item = value.optJSONObject(key) ?: return@forEach
                // In the object form, a numeric key wins over the item's season_number.
                val number = key.toIntOrNull() ?: item.readInt("season_number") ?: return@forEach
                metadata[number] = item
            }
        }
    }

    private fun buildApiUrl(
        session: XtreamSession,
        action: String,
        parameters: Map<String, String> = emptyMap()
    ): HttpUrl = XtreamApiTransport.buildApiUrl(session.serverUrl, session.username, session.password, action, parameters)

    /**
     * The label "Series service" is passed to the transport with the request.
     */
    private fun executeRequest(url: HttpUrl): String = XtreamApiTransport.executeText(url, "Series service")

    /**
     * Numeric ids are truncated through toLong, so 42.0 and 42.9 both become "42". Other value
     * types, such as nested objects, give null.
     */
    private fun JSONObject.readId(key: String): String? = when (val value = opt(key)) {
        is Number -> value.toLong().toString()
        is String -> cleanString(value)
        else -> null
    }

    /**
     * Numbers are truncated toward zero. Strings are trimmed but must be plain integers, so "3.0"
     * gives null.
     */
    private fun JSONObject.readInt(key: String): Int? = when (val value = opt(key)) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }

    // A backdrop is either a JSON array or a string that may itself hold a JSON-encoded array.
    private fun Any?.readBackdrop(): String? = when (this) {
        is JSONArray -> if (length() > 0) cleanString(optString(0)) else null
        is String -> cleanString(this)?.let { value ->
            if (value.startsWith("[")) {
                // For "[\"a.jpg\",\"b.jpg\"]" this returns "a.jpg". An empty or non-string first
                // element becomes null through cleanString.
                try {
                    cleanString(JSONArray(value).optString(0))
                } catch (e: Exception) {
                    // A string that starts with "[" but is not valid JSON is kept as the backdrop
                    // unchanged.
                    value
                }
            } else {
                value
            }
        }
        else -> null
    }

    /**
     * Only null and whitespace-only values are skipped, so a literal default placed last always
     * wins when no earlier value is usable.
     */
    private fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }

    // Blank values and the literals "null" / "false" are treated as missing.
    private fun cleanString(value: String?): String? = value?.trim()?.takeIf {
        // Matching is case-insensitive, so "NULL" and "False" are also rejected. Accepted values
        // come back trimmed.
        it.isNotBlank() && !it.equals("null", ignoreCase = true) && !it.equals("false", ignoreCase = true)
    }
}

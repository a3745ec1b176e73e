/*
 * Fetches movie data from an Xtream-style server: category lists, the movie catalogue (optionally
 * for one category) and details for a single movie. Each public call runs on the IO dispatcher,
 * builds its URL from the session through XtreamApiTransport and returns a Result, so a thrown
 * exception becomes a failure instead of escaping. Text fields pass through cleanString, which
 * treats blank, "null" and "false" as absent, and firstNonBlank chooses among the alternative
 * field names that servers use. Details merge the server's info and movie_data objects, with the
 * catalogue movie as the last fallback.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

object XtreamVodClient {
    suspend fun getVodCategories(session: XtreamSession): Result<List<XtreamCategory>> = withContext(Dispatchers.IO) {
        try {
            // Rows without a readable id map to null. distinctBy keeps only the first category for
            // each repeated id.
            Result.success(XtreamApiTransport.executeObjectArray(
                url = buildApiUrl(session, Endpoints.VOD_CATEGORIES),
                operation = "Movie categories",
                maxItems = 20_000,
            ) { json ->
                val id = readId(json, "category_id") ?: return@executeObjectArray null
                XtreamCategory(id, cleanString(json.optString("category_name"))?.take(512) ?: "Movies")
            }.distinctBy { it.id })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getMovies(session: XtreamSession, categoryId: String? = null): Result<List<XtreamMovie>> = withContext(Dispatchers.IO) {
        try {
            // Both pools are created for each call, so pooled strings are shared only among the
            // rows of this one response.
            val categories = XtreamStringPool()
            val extensions = XtreamStringPool(capacity = 64)
            // A null or blank categoryId adds no parameter, so the whole catalogue is requested.
            val parameters = buildMap { categoryId?.takeIf { it.isNotBlank() }?.let { put("category_id", it) } }
            Result.success(XtreamApiTransport.executeObjectArray(
                url = buildApiUrl(session, Endpoints.VOD_STREAMS, parameters),
                operation = "Movie catalogue",
                maxItems = 300_000,
            ) { json ->
                val id = readId(json, "stream_id") ?: return@executeObjectArray null
                // The row's own category_id wins. Without one, the requested categoryId is used,
                // or an empty string when the request was unfiltered.
                val fallbackCategory = cleanString(json.optString("category_id"))?.take(128) ?: categoryId.orEmpty()
                // The year is kept because it is also the last fallback for releaseDate.
                val year = cleanString(json.optString("year"))?.take(32)
                // Rating prefers "rating" over "rating_5based". The release date tries three
                // spellings of the key and then the year, capped at 64 characters.
                XtreamMovie(
                    id = id,
                    name = cleanString(json.optString("name"))?.take(768) ?: "Movie",
                    posterUrl = XtreamApiTransport.normaliseAssetUrl(session.serverUrl, cleanString(json.optString("stream_icon"))),
                    categoryId = categories.value(fallbackCategory) ?: fallbackCategory,
                    rating = firstNonBlank(cleanString(json.optString("rating")), cleanString(json.optString("rating_5based")))?.take(32),
                    year = year,
                    releaseDate = firstNonBlank(
                        cleanString(json.optString("releasedate")),
                        cleanString(json.optString("release_date")),
                        cleanString(json.optString("releaseDate")),
                        year,
                    )?.take(64),
                    containerExtension = extensions.value(cleanString(json.optString("container_extension"))?.take(16)),
                )
            })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getMovieDetails(session: XtreamSession, movie: XtreamMovie): Result<XtreamMovieDetails> = withContext(Dispatchers.IO) {
        try {
            // The JSONObject constructor throws on a body that is not a JSON object, and the catch
            // below turns that into Result.failure.
            val response = JSONObject(
                executeRequest(buildApiUrl(session, Endpoints.VOD_INFO, mapOf("vod_id" to movie.id)))
            )
            // A missing section becomes an empty object, so each optString returns an empty
            // string, which cleanString turns into null instead of throwing.
            val info = response.optJSONObject("info") ?: JSONObject()
            val data = response.optJSONObject("movie_data") ?: JSONObject()

            Result.success(XtreamMovieDetails(
                id = movie.id,
                name = firstNonBlank(cleanString(info.optString("name")), cleanString(data.optString("name")), movie.name) ?: movie.name,
                plot = firstNonBlank(cleanString(info.optString("plot")), cleanString(info.optString("description"))),
                posterUrl = firstNonBlank(cleanString(info.optString("movie_image")), cleanString(info.optString("cover_big")), cleanString(data.optString("stream_icon")), movie.posterUrl),
                backdropUrl = readBackdrop(info.opt("backdrop_path")),
                genre = cleanString(info.optString("genre")),
                releaseDate = firstNonBlank(
                    cleanString(info.optString("releasedate")),
                    cleanString(info.optString("releaseDate")),
                    cleanString(info.optString("release_date")),
                    movie.releaseDate,
                    cleanString(info.optString("year")),
                    movie.year,
                ),
                rating = firstNonBlank(cleanString(info.optString("rating")), cleanString(info.optString("rating_5based")), movie.rating),
                duration = firstNonBlank(cleanString(info.optString("duration")), cleanString(info.optString("runtime"))),
                director = cleanString(info.optString("director")),
                cast = cleanString(info.optString("cast")),
                containerExtension = firstNonBlank(cleanString(data.optString("container_extension")), movie.containerExtension),
            ))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun buildApiUrl(session: XtreamSession, action: String, extraParameters: Map<String, String> = emptyMap()): HttpUrl =
        XtreamApiTransport.buildApiUrl(session.serverUrl, session.username, session.password, action, extraParameters)

    private fun executeRequest(url: HttpUrl): String =
        XtreamApiTransport.executeText(url, "Movie service")

    /**
     * Numbers go through toLong, so 42.0 becomes "42" and 12.7 becomes "12". Any type other than a
     * number or string gives null.
     */
    private fun readId(json: JSONObject, key: String): String? = when (val value = json.opt(key)) {
        is Number -> value.toLong().toString()
        is String -> cleanString(value)
        else -> null
    }

    /**
     * An array yields its first cleaned element, and an empty array yields null.
     */
    private fun readBackdrop(value: Any?): String? = when (value) {
        is JSONArray -> if (value.length() > 0) cleanString(value.optString(0)) else null
        is String -> {
            val clean = cleanString(value) ?: return null
            // Some servers send the backdrop list as a JSON array encoded in a string
            if (clean.startsWith("[")) {
                try {
                    // For example, the string ["a.jpg","b.jpg"] yields a.jpg. If parsing fails,
                    // the raw string is returned unchanged.
                    cleanString(JSONArray(clean).optString(0))
                } catch (e: Exception) {
                    clean
                }
            } else clean
        }
        else -> null
    }

    /**
     * Null and blank entries are skipped in order. If every entry is null or blank, the result is
     * null.
     */
    private fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }

    /**
     * The value is trimmed first, so "  NULL " gives null and " x " gives "x".
     */
    private fun cleanString(value: String?): String? =
        value?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) && !it.equals("false", ignoreCase = true) }

    /**
     * These are the action names passed to buildApiUrl for each request.
     */
    private object Endpoints {
        const val VOD_CATEGORIES = "get_vod_categories"
        const val VOD_STREAMS = "get_vod_streams"
        const val VOD_INFO = "get_vod_info"
    }
}

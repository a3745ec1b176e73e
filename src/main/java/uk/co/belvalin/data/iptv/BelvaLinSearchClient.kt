/*
 * Answers search queries for IPTV sessions, media-server sessions and Jellyfin servers, and always
 * reports the outcome as a Result. IPTV search loads the live, movie and series catalogues through
 * XtreamContentRepository, then filters them on a background dispatcher, putting name-prefix hits
 * before other substring hits. Jellyfin search builds an Items query URL, sends it with a
 * MediaBrowser authorization header over one shared OkHttp client, and maps the JSON Items array
 * into JellyfinMediaItem values. Media-server search is handed straight to MediaServerClient. The
 * IPTV and Jellyfin paths rethrow cancellation instead of wrapping it.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Provider-specific search adapters for BelvaLin's own user interface.
 *
 * IPTV searches use bounded on-device matching over the provider catalogue.
 * Jellyfin search uses the server-side Items endpoint.
 */
object BelvaLinSearchClient {
    /**
     * Caps results per IPTV category; the prefix and contains buffers in boundedSearch are sized
     * at two and four times this, so 160 and 320.
     */
    private const val MAX_RESULTS_PER_TYPE = 80
    /**
     * Sent to Jellyfin as the Limit parameter and applied again locally after duplicate ids are
     * removed.
     */
    private const val MAX_JELLYFIN_RESULTS = 120

    /**
     * Used only for Jellyfin requests. The 60-second call timeout bounds the whole exchange,
     * redirects included, on top of the per-step connect and read limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    fun clearIptvCache(session: XtreamSession) {
        // Search keeps no catalogue copy of its own, so there is nothing to invalidate here.
    }

    suspend fun searchIptv(
        context: Context,
        session: XtreamSession,
        query: String
    ): Result<IptvSearchResults> {
        val cleanQuery = query.trim()
        // A query that is blank or one character after trimming, such as " a ", returns empty
        // lists without loading any catalogue.
        if (cleanQuery.length < 2) {
            return Result.success(
                IptvSearchResults(
                    liveTv = emptyList(),
                    movies = emptyList(),
                    series = emptyList()
                )
            )
        }

        // Filtering can walk very large lists, so it runs on the Default dispatcher; the
        // repository calls also run inside this context.
        return withContext(Dispatchers.Default) {
            try {
                val liveResult = XtreamContentRepository.getAllLiveStreams(context, session)
                val movieResult = XtreamContentRepository
                    .getAllMovies(context, session)
                val seriesResult = XtreamContentRepository
                    .getAllSeries(context, session)

                // The search fails only when all three catalogues fail; it then reports the
                // live-TV error. A single failed catalogue just gives an empty list for that
                // category through getOrDefault.
                if (liveResult.isFailure &&
                    movieResult.isFailure &&
                    seriesResult.isFailure
                ) {
                    return@withContext Result.failure(
                        liveResult.exceptionOrNull()
                            ?: IllegalStateException("IPTV search unavailable.")
                    )
                }

                // Matching fields differ by category: live TV uses the name only, movies add year
                // and rating, and series add genre, plot and release date. Ranking always uses the
                // name.
                Result.success(
                    IptvSearchResults(
                        liveTv = boundedSearch(
                            source = liveResult.getOrDefault(emptyList()),
                            query = cleanQuery,
                            name = XtreamStream::name,
                            values = { listOf(it.name) }
                        ),
                        movies = boundedSearch(
                            source = movieResult.getOrDefault(emptyList()),
                            query = cleanQuery,
                            name = XtreamMovie::name,
                            values = { listOf(it.name, it.year, it.rating) }
                        ),
                        series = boundedSearch(
                            source = seriesResult.getOrDefault(emptyList()),
                            query = cleanQuery,
                            name = XtreamSeries::name,
                            values = { listOf(it.name, it.genre, it.plot, it.releaseDate) }
                        )
                    )
                )
            } catch (cancellation: CancellationException) {
                // Rethrown so coroutine cancellation still propagates instead of becoming a failed
                // Result.
                throw cancellation
            } catch (tooLarge: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own clause to
                // become a Result.
                Result.failure(
                    Exception(
                        "This provider catalogue is too large to search safely on this device."
                    )
                )
            } catch (failure: Exception) {
                Result.failure(failure)
            }
        }
    }

    /**
     * Does one pass over the source and puts each match in a prefix bucket or a contains bucket.
     * For the query "news", "News 24" is a prefix hit and "BBC News" is a contains hit.
     */
    private suspend fun <T> boundedSearch(
        source: List<T>,
        query: String,
        name: (T) -> String,
        values: (T) -> List<String?>
    ): List<T> {
        val prefixMatches = ArrayList<T>(MAX_RESULTS_PER_TYPE * 2)
        val containsMatches = ArrayList<T>(MAX_RESULTS_PER_TYPE * 4)
        // The context is captured here because the forEach lambda cannot suspend, so cancellation
        // is checked directly against this context.
        val searchContext = coroutineContext

        source.forEachIndexed { index, item ->
            if (index % 256 == 0) {
                searchContext.ensureActive()
            }
            if (!matches(query, values(item))) {
                return@forEachIndexed
            }
            // An item can match through any of its values, but the prefix test looks only at the
            // name. A movie found by its year therefore goes in the contains bucket.
            if (name(item).startsWith(query, ignoreCase = true)) {
                // When a bucket is full, later matches are dropped. Which items are kept depends
                // on catalogue order, not on alphabetical order.
                if (prefixMatches.size < MAX_RESULTS_PER_TYPE * 2) {
                    prefixMatches.add(item)
                }
            } else if (containsMatches.size < MAX_RESULTS_PER_TYPE * 4) {
                containsMatches.add(item)
            }
        }
        // Sorted prefix hits come first, and contains hits fill the remaining places. With 50
        // prefix and 300 contains hits, the output is all 50 plus the first 30 contains hits
        // alphabetically.
        return (
            prefixMatches.sortedBy { name(it).lowercase() } +
                containsMatches.sortedBy { name(it).lowercase() }
            ).take(MAX_RESULTS_PER_TYPE)
    }

    suspend fun searchMediaServer(
        session: MediaServerSession,
        query: String
    ): Result<List<MediaServerMediaItem>> {
        return MediaServerClient.search(session, query)
    }

    suspend fun searchJellyfin(
        session: JellyfinSession,
        query: String
    ): Result<List<JellyfinMediaItem>> {
        val cleanQuery = query.trim()
        if (cleanQuery.length < 2) return Result.success(emptyList())

        // Uses the IO dispatcher because execute blocks the thread until the response arrives.
        return withContext(Dispatchers.IO) {
            try {
                val url = buildJellyfinSearchUrl(session, cleanQuery)
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Authorization", jellyfinAuthorizationHeader(session))
                    .get()
                    .build()

                // use closes the response and its body on every return path, including the early
                // failure returns.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@withContext Result.failure(
                            Exception(
                                when (response.code) {
                                    // 401, 403 and the transient statuses each get a user-facing
                                    // message; any other non-success code reports the raw HTTP
                                    // status.
                                    401 -> "Your Jellyfin session is no longer authorised."
                                    403 -> "Your Jellyfin session is valid, but this user is not permitted to search this server."
                                    408, 425, 429, 500, 502, 503, 504 -> "Jellyfin is temporarily unavailable while searching. Please try again."
                                    else -> "Jellyfin search returned HTTP ${response.code}."
                                }
                            )
                        )
                    }
                    val body = response.body.string()
                    // An empty or whitespace-only body is treated as no results rather than as a
                    // JSON parse failure.
                    if (body.isBlank()) return@withContext Result.success(emptyList())
                    // A missing or non-array Items field gives no results instead of an error.
                    val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
                    val result = buildList {
                        for (index in 0 until items.length()) {
                            val item = items.optJSONObject(index) ?: continue
                            // Entries that are not objects, have no usable Id or Name, or have an
                            // unrecognised Type are skipped.
                            val mapped = parseJellyfinMediaItem(item) ?: continue
                            if (mapped.kind != JellyfinMediaKind.OTHER) add(mapped)
                        }
                    }
                        .distinctBy { it.id }
                        .take(MAX_JELLYFIN_RESULTS)
                    Result.success(result)
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                // Every other exception, including JSON parse errors and an invalid server URL, is
                // passed through MediaServerClient's normaliser.
                Result.failure(MediaServerClient.normaliseMediaServerFailure(failure))
            }
        }
    }

    private fun matches(query: String, values: List<String?>): Boolean {
        // Null values are skipped; a match is a case-insensitive substring in any value.
        return values.any { value ->
            value != null && value.contains(query, ignoreCase = true)
        }
    }

    private fun <T> searchComparator(
        query: String,
        name: (T) -> String
    ): Comparator<T> {
        // Orders name-prefix matches before the others, then by lower-cased name within each
        // group.
        return compareByDescending<T> { item ->
            name(item).startsWith(query, ignoreCase = true)
        }.thenBy { item ->
            name(item).lowercase()
        }
    }

    private fun buildJellyfinSearchUrl(
        session: JellyfinSession,
        query: String
    ): HttpUrl {
        // Trailing slashes are trimmed so the appended Users, userId and Items segments follow the
        // base path without an empty segment.
        val base = session.serverUrl.trim().trimEnd('/').toHttpUrlOrNull()
            ?: throw IllegalArgumentException("The Jellyfin server URL is not valid.")
        // HttpUrl.Builder percent-encodes path segments and query values, so a query with spaces
        // or symbols is sent correctly.
        return base.newBuilder()
            .addPathSegment("Users")
            .addPathSegment(session.userId)
            .addPathSegment("Items")
            .addQueryParameter("Recursive", "true")
            .addQueryParameter("SearchTerm", query)
            .addQueryParameter(
                "IncludeItemTypes",
                "Movie,Series,Video,MusicVideo"
            )
            .addQueryParameter(
                "Fields",
                "Overview,Genres,PrimaryImageAspectRatio"
            )
            .addQueryParameter("EnableUserData", "true")
            .addQueryParameter("EnableImages", "true")
            .addQueryParameter("ImageTypeLimit", "1")
            .addQueryParameter("EnableImageTypes", "Primary,Backdrop,Thumb")
            .addQueryParameter("SortBy", "SortName")
            .addQueryParameter("SortOrder", "Ascending")
            .addQueryParameter("Limit", MAX_JELLYFIN_RESULTS.toString())
            .build()
    }

    private fun jellyfinAuthorizationHeader(session: JellyfinSession): String {
        // Builds a MediaBrowser scheme header with quoted key-value pairs, carrying the session's
        // device id and access token.
        return buildString {
            append("MediaBrowser ")
            append("Client=\"BelvaLin\", ")
            append("Device=\"Android TV\", ")
            append("DeviceId=\"${session.deviceId}\", ")
            append("Version=\"2.0.0-RC2\", ")
            append("Token=\"${session.accessToken}\"")
        }
    }

    private fun parseJellyfinMediaItem(item: JSONObject): JellyfinMediaItem? {
        // Id and Name are required. cleanString also rejects the literal "null" that optString
        // gives for a JSON null.
        val id = cleanString(item.optString("Id")) ?: return null
        val name = cleanString(item.optString("Name")) ?: return null
        // Type matching ignores case and surrounding spaces; any other type maps to OTHER, which
        // the caller filters out.
        val kind = when (item.optString("Type").trim().lowercase()) {
            "movie" -> JellyfinMediaKind.MOVIE
            "series" -> JellyfinMediaKind.SERIES
            "video", "musicvideo" -> JellyfinMediaKind.VIDEO
            else -> JellyfinMediaKind.OTHER
        }
        val imageTags = item.optJSONObject("ImageTags")
        // Uses the Primary image tag, or the Thumb tag when Primary is blank or absent.
        val primaryTag = firstNonBlank(
            cleanString(imageTags?.optString("Primary")),
            cleanString(imageTags?.optString("Thumb"))
        )
        // Only the first backdrop tag is kept, and an empty array gives null.
        val backdropTag = item.optJSONArray("BackdropImageTags")
            ?.takeIf { it.length() > 0 }
            ?.let { cleanString(it.optString(0)) }
        // When UserData is absent, played and favourite default to false and the position defaults
        // to zero.
        val userData = item.optJSONObject("UserData")
        return JellyfinMediaItem(
            id = id,
            name = name,
            kind = kind,
            overview = nullableString(item, "Overview"),
            productionYear = readPositiveInt(item, "ProductionYear"),
            communityRating = readDouble(item, "CommunityRating"),
            runTimeTicks = readPositiveLong(item, "RunTimeTicks"),
            primaryImageTag = primaryTag,
            backdropImageTag = backdropTag,
            played = userData?.optBoolean("Played", false) ?: false,
            playbackPositionTicks = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L,
            favourite = userData?.optBoolean("IsFavorite", false) ?: false,
            genres = parseStringArray(item.optJSONArray("Genres"))
        )
    }

    private fun readId(objectValue: JSONObject, key: String): String? =
        cleanString(objectValue.opt(key)?.toString())

    private fun cleanString(value: String?): String? =
        value?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", true) }

    private fun firstNonBlank(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() }

    private fun readBackdrop(value: Any?): String? {
        // Accepts a backdrop given either as an array, where the first entry is used, or as a
        // plain string.
        return when (value) {
            is JSONArray -> value.takeIf { it.length() > 0 }?.let { cleanString(it.optString(0)) }
            is String -> cleanString(value)
            else -> null
        }
    }

    private fun nullableString(objectValue: JSONObject, key: String): String? =
        if (objectValue.has(key) && !objectValue.isNull(key)) {
            cleanString(objectValue.optString(key))
        } else {
            null
        }

    private fun readPositiveInt(objectValue: JSONObject, key: String): Int? =
        if (objectValue.has(key) && !objectValue.isNull(key)) {
            // Zero, negative or non-numeric values give null; optInt falls back to 0 for
            // non-numeric values, and the takeIf filter then drops it.
            objectValue.optInt(key, 0).takeIf { it > 0 }
        } else {
            null
        }

    private fun readPositiveLong(objectValue: JSONObject, key: String): Long? =
        if (objectValue.has(key) && !objectValue.isNull(key)) {
            objectValue.optLong(key, 0L).takeIf { it > 0L }
        } else {
            null
        }

    private fun readDouble(objectValue: JSONObject, key: String): Double? =
        if (objectValue.has(key) && !objectValue.isNull(key)) {
            // NaN is the fallback marker, so a non-numeric value gives null instead of a number.
            objectValue.optDouble(key, Double.NaN).takeIf { !it.isNaN() }
        } else {
            null
        }

    private fun parseStringArray(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            // Blank or "null" entries are dropped, so the list holds only usable genre names.
            for (index in 0 until array.length()) cleanString(array.optString(index))?.let(::add)
        }
    }
}

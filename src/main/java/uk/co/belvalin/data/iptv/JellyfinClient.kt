/*
 * Talks to a Jellyfin media server over HTTP through one shared OkHttp client and turns its JSON
 * into the app's library, item and season models. Each public suspend function moves the blocking
 * work onto Dispatchers.IO and hands it to a helper, returning failures as Result values rather
 * than throwing. The item queries (collection contents, favourites, artwork, single title) share
 * getSpecialItems and differ only in the ordered query parameters they pass. Requests carry a
 * MediaBrowser Authorization header built from the session, and URLs are assembled by buildUrl
 * from the session's server address. The parse functions skip entries without an id or name and
 * pass every string through cleanString, so blank or literal "null" values become Kotlin null.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object JellyfinClient {
    private const val CLIENT_NAME = "BelvaLin"
    private const val DEVICE_NAME = "Android TV"
    private val CLIENT_VERSION = ""

    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Holds the raw status code and body text without judging success, so each caller decides how
     * to treat non-2xx responses.
     */
    internal data class JellyfinHttpResult(
        val code: Int,
        val body: String
    )


    /**
     * One client is shared by every request; callTimeout caps the whole exchange, including any
     * redirects, at 45 seconds on top of the per-phase connect and read limits.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String,
        deviceId: String
    ): Result<JellyfinSession> = withContext(Dispatchers.IO) {
        authenticateRequest(serverUrl, username, password, deviceId)
    }

    suspend fun validateSession(
        session: JellyfinSession
    ): Boolean = withContext(Dispatchers.IO) {
        validateSessionResult(session)
    }

    suspend fun getLibraries(
        session: JellyfinSession
    ): Result<List<JellyfinLibrary>> = withContext(Dispatchers.IO) {
        loadLibraries(session)
    }

    suspend fun getLibraryItems(
        session: JellyfinSession,
        library: JellyfinLibrary
    ): Result<List<JellyfinMediaItem>> = withContext(Dispatchers.IO) {
        loadLibraryItems(library, session)
    }

    suspend fun getCollections(
        session: JellyfinSession
    ): Result<List<MediaServerCollection>> = withContext(Dispatchers.IO) {
        collectionsRequest(session)
    }

    suspend fun getCollectionItems(
        session: JellyfinSession,
        collection: MediaServerCollection
    ): Result<List<JellyfinMediaItem>> {
        // Recursive with ParentId limits the search to everything under the collection, not only
        // its direct children.
        return getSpecialItems(
        session,
        linkedMapOf(
            "ParentId" to collection.id,
            "Recursive" to "true",
            "IncludeItemTypes" to "Movie,Series,Video",
            "SortBy" to "SortName",
            "SortOrder" to "Ascending"
        ),
        "load ${collection.name}"
    )
    }

    suspend fun getFavourites(
        session: JellyfinSession,
        limit: Int = 200
    ): Result<List<JellyfinMediaItem>> = getSpecialItems(
        session,
        linkedMapOf(
            "Recursive" to "true",
            "IncludeItemTypes" to "Movie,Series,Video",
            "Filters" to "IsFavorite",
            "Limit" to limit.coerceIn(1, 500).toString(),
            "SortBy" to "SortName",
            "SortOrder" to "Ascending"
        ),
        "load favourites"
    )

    suspend fun getHomeArtworkItems(
        session: JellyfinSession,
        limit: Int
    ): Result<List<JellyfinMediaItem>> {
        // The server is asked for at most the clamped limit, and the list is trimmed again to the
        // same bound, so a limit of 100 yields no more than 64 items either way.
        return getSpecialItems(
        session,
        linkedMapOf(
            "Recursive" to "true",
            "IncludeItemTypes" to "Movie,Series",
            "Limit" to limit.coerceIn(1, 64).toString(),
            "SortBy" to "Random",
            "EnableTotalRecordCount" to "false"
        ),
        "load Home artwork"
    ).map { it.take(limit.coerceIn(1, 64)) }
    }

    suspend fun getRecentlyAdded(
        session: JellyfinSession,
        limit: Int = 80
    ): Result<List<JellyfinMediaItem>> = withContext(Dispatchers.IO) {
        loadRecentlyAdded(session, limit)
    }

    suspend fun getNextUp(
        session: JellyfinSession,
        limit: Int = 80
    ): Result<List<JellyfinMediaItem>> = withContext(Dispatchers.IO) {
        loadNextUp(session, limit)
    }

    suspend fun setFavourite(
        session: JellyfinSession,
        itemId: String,
        favourite: Boolean
    ): Result<Unit> = withContext(Dispatchers.IO) {
        setFavouriteResult(session, itemId, favourite)
    }

    suspend fun getItem(
        session: JellyfinSession,
        itemId: String
    ): Result<JellyfinMediaItem> = getSpecialItems(
        session,
        linkedMapOf("Ids" to itemId, "Limit" to "1"),
        "load this title"
    ).mapCatching { items -> items.firstOrNull { it.id == itemId } ?: error("This title is no longer available to this user.") }

    /**
     * This is the only place these item queries switch to Dispatchers.IO, which is why the public
     * callers above can skip withContext themselves.
     */
    private suspend fun getSpecialItems(
        session: JellyfinSession,
        parameters: LinkedHashMap<String, String>,
        operation: String
    ): Result<List<JellyfinMediaItem>> = withContext(Dispatchers.IO) {
        getSpecialItemsResult(parameters, session, operation)
    }

    suspend fun getSeasons(
        session: JellyfinSession,
        seriesId: String
    ): Result<List<JellyfinSeason>> = withContext(Dispatchers.IO) {
        getSeasonsResult(session, seriesId)
    }

    suspend fun getEpisodes(
        session: JellyfinSession,
        seriesId: String,
        seasonId: String
    ): Result<List<MediaServerEpisode>> = withContext(Dispatchers.IO) {
        episodesRequest(session, seriesId, seasonId)
    }

    fun buildImageUrl(
        session: JellyfinSession,
        itemId: String,
        imageType: String = "Primary",
        imageTag: String? = null,
        maxWidth: Int = 600,
        quality: Int = 90
    ): String? {
        // Any failure, such as buildUrl rejecting an invalid server address, becomes a null URL
        // rather than an exception.
        return try {
            val queryParameters = buildMap {
                // Out-of-range inputs are clamped rather than rejected: maxWidth 0 becomes "1" and
                // quality 150 becomes "100".
                put("maxWidth", maxWidth.coerceAtLeast(1).toString())
                put("quality", quality.coerceIn(1, 100).toString())
                // The token travels as a query parameter here rather than a header, so the URL can
                // be loaded without custom headers.
                put("api_key", session.accessToken)
                // The tag is sent only when one is known; a blank tag is left out entirely.
                if (!imageTag.isNullOrBlank()) {
                    put("tag", imageTag)
                }
            }

            buildUrl(
                baseUrl = session.serverUrl,
                pathSegments = listOf(
                    "Items",
                    itemId,
                    "Images",
                    imageType
                ),
                queryParameters = queryParameters
            ).toString()
        } catch (e: Exception) {
            null
        }
    }

    internal fun parseSeasonsResponse(responseText: String): List<JellyfinSeason> {
        val items = JSONObject(responseText).optJSONArray("Items") ?: JSONArray()

        return buildList {
            repeat(items.length()) { index ->
                val item = items.optJSONObject(index) ?: return@repeat
                val id = cleanString(item.optString("Id")) ?: return@repeat
                // A missing, null or non-numeric IndexNumber falls back to the position plus one,
                // so the third entry without a number becomes season 3.
                val seasonNumber = item.takeIf { it.has("IndexNumber") && !it.isNull("IndexNumber") }?.optInt("IndexNumber", index + 1) ?: index + 1

                add(
                    JellyfinSeason(
                    id = id,
                    name = cleanString(item.optString("Name")) ?: if (seasonNumber == 0) "Specials" else "Season $seasonNumber",
                    indexNumber = seasonNumber,
                    primaryImageTag = cleanString(item.optJSONObject("ImageTags")?.optString("Primary"))
                )
                )
            }
        }.sortedBy { it.indexNumber }
    }

    internal fun parseMediaItem(item: JSONObject): JellyfinMediaItem? {
        // An item without a usable Id or Name is dropped by returning null.
        val id = cleanString(item.optString("Id")) ?: return null
        val name = cleanString(item.optString("Name")) ?: return null

        // The type is trimmed and lower-cased before matching, so " Movie " maps to MOVIE; unknown
        // types become OTHER rather than being dropped.
        val type = item.optString("Type").trim().lowercase()
        val mediaKind = when (type) {
            "movie" -> JellyfinMediaKind.MOVIE
            "series" -> JellyfinMediaKind.SERIES
            "episode", "video", "musicvideo" -> JellyfinMediaKind.VIDEO
            else -> JellyfinMediaKind.OTHER
        }

        val imageTags = item.optJSONObject("ImageTags")
        // The Primary image tag is preferred, with Thumb as the fallback.
        val primaryImageTag = firstNonBlank(
            cleanString(imageTags?.optString("Primary")),
            cleanString(imageTags?.optString("Thumb"))
        )

        // Only the first backdrop tag is kept; an empty array gives null.
        val backdropTag = item.optJSONArray("BackdropImageTags")
            ?.takeIf { it.length() > 0 }
            ?.optString(0)
            ?.let(::cleanString)

        // When UserData is absent, played and favourite default to false and the playback position
        // to 0.
        val userData = item.optJSONObject("UserData")

        return JellyfinMediaItem(
            id = id,
            name = name,
            kind = mediaKind,
            overview = item.nullableString("Overview"),
            productionYear = item.readPositiveInt("ProductionYear"),
            communityRating = item.readDouble("CommunityRating"),
            runTimeTicks = item.readPositiveLong("RunTimeTicks"),
            primaryImageTag = primaryImageTag,
            backdropImageTag = backdropTag,
            played = userData?.optBoolean("Played", false) ?: false,
            playbackPositionTicks = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L,
            favourite = userData?.optBoolean("IsFavorite", false) ?: false,
            genres = item.optJSONArray("Genres").parseStringArray(),
            seriesName = item.nullableString("SeriesName"),
            seasonNumber = item.readPositiveInt("ParentIndexNumber"),
            episodeNumber = item.readPositiveInt("IndexNumber")
        )
    }

    internal fun parseLibrariesResponse(body: String): List<JellyfinLibrary> {
        val items =
            JSONObject(body).optJSONArray("Items") ?: JSONArray()

        return buildList {
            repeat(items.length()) { index ->
                val item =
                    items.optJSONObject(index) ?: return@repeat

                val id =
                    cleanString(item.optString("Id"))
                        ?: return@repeat

                val name =
                    cleanString(item.optString("Name"))
                        ?: return@repeat

                // CollectionType may be absent, in which case mapLibraryType falls back to the
                // library name.
                val collectionType =
                    cleanString(item.optString("CollectionType"))

                // Do not expose the synthetic Collections tile as a library.
                if (isCollectionVirtualLibrary(collectionType, name)) {
                    return@repeat
                }

                add(
                    JellyfinLibrary(
                        id = id,
                        name = name,
                        collectionType = collectionType,
                        type =
                            mapLibraryType(
                                collectionType,
                                name
                            ),
                        primaryImageTag =
                            firstNonBlank(
                                cleanString(
                                    item.optJSONObject("ImageTags")
                                        ?.optString("Primary")
                                ),
                                cleanString(
                                    item.optJSONObject("ImageTags")
                                        ?.optString("Thumb")
                                )
                            )
                    )
                )

            }
        }.distinctBy { library ->
            library.id
        }
    }

    private fun isCollectionVirtualLibrary(
        collectionType: String?,
        libraryName: String
    ): Boolean {
        // Case, spaces, underscores and hyphens are stripped before comparing, so "Box_Sets" and
        // "box sets" both become "boxsets".
        val normalised = collectionType
            ?.trim()
            ?.lowercase()
            ?.replace(" ", "")
            ?.replace("_", "")
            ?.replace("-", "")

        // A null type never matches the set; in that case only a library literally named
        // "Collections" (any case) is treated as the virtual tile.
        return normalised in setOf(
            "boxsets",
            "boxset",
            "collections",
            "collection"
        ) ||
                (
                        normalised.isNullOrBlank() &&
                                libraryName.equals(
                                    "Collections",
                                    ignoreCase = true
                                )
                        )
    }

    private fun mapLibraryType(
        collectionType: String?,
        libraryName: String
    ): JellyfinLibraryType {
        // Uses the same normalisation as isCollectionVirtualLibrary, so both functions read a
        // given CollectionType the same way.
        val normalised = collectionType
            ?.trim()
            ?.lowercase()
            ?.replace(" ", "")
            ?.replace("_", "")
            ?.replace("-", "")

        return when (normalised) {
            "movies", "movie" ->
                JellyfinLibraryType.MOVIES

            "tvshows", "tvshow", "shows" ->
                JellyfinLibraryType.TV_SHOWS

            "homevideos", "homevideo", "homevideosandphotos", "photosandvideos" ->
                JellyfinLibraryType.HOME_VIDEOS

            "musicvideos", "musicvideo" ->
                JellyfinLibraryType.MUSIC_VIDEOS

            "mixed" ->
                JellyfinLibraryType.MIXED

            else ->
                when {
                    // The name check only runs when the type is missing or unrecognised; for
                    // example, a null type with the name "My TV Shows" gives TV_SHOWS, while
                    // "Movies" must match the whole name.
                    libraryName.equals("Movies", true) ->
                        JellyfinLibraryType.MOVIES

                    libraryName.equals("Shows", true) ||
                            libraryName.contains("TV Shows", true) ->
                        JellyfinLibraryType.TV_SHOWS

                    else ->
                        JellyfinLibraryType.HOME_VIDEOS
                }
        }
    }

    /**
     * Throws on failure instead of returning a Result, so callers must catch; success means only
     * that the public info endpoint answered with a non-empty body.
     */
    internal fun checkServer(serverUrl: String) {
        // The URL is built by string concatenation, so serverUrl is expected to be already
        // normalised, without a trailing slash.
        val request = Request.Builder()
            .url("$serverUrl/System/Info/Public")
            .header(
                "Accept",
                "application/json"
            )
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception(
                    "BelvaLin could not connect to a Jellyfin server at that address."
                )
            }

            val body = response.body?.string().orEmpty()
            if (body.isBlank()) {
                throw Exception("The Jellyfin server returned an empty response.")
            }

            // The parsed object is discarded; parsing only confirms the body is JSON, and org.json
            // throws JSONException if it is not.
            JSONObject(body)
        }
    }

    internal fun authenticatedRequestBuilder(
        session: JellyfinSession,
        url: String
    ): Request.Builder = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .header(
            "Authorization",
            buildAuthorizationHeader(
                session.deviceId,
                session.accessToken
            )
        )

    /**
     * The response is closed by use after the body is read into a string, so the returned result
     * holds no open connection.
     */
    internal fun executeAuthenticatedGet(
        session: JellyfinSession,
        url: HttpUrl
    ): JellyfinHttpResult =
        client.newCall(
            authenticatedRequestBuilder(
                session,
                url.toString()
            )
                .get()
                .build()
        ).execute().use { response ->
            JellyfinHttpResult(response.code, response.body?.string().orEmpty())
        }

    internal fun buildUrl(baseUrl: String, pathSegments: List<String>, queryParameters: Map<String, String> = emptyMap()): HttpUrl {
        val base = baseUrl.trim().trimEnd('/').toHttpUrlOrNull() ?: throw IllegalArgumentException("The Jellyfin server URL is not valid.")
        // Each segment is added through addPathSegment, which percent-encodes it as a single
        // segment, and each query parameter is encoded the same way, in the map's iteration order.
        return base.newBuilder().apply { pathSegments.forEach(::addPathSegment); queryParameters.forEach { (key, value) -> addQueryParameter(key, value) } }.build()
    }

    /**
     * Blank and "null" entries are skipped, so ["Drama", " ", "null"] yields only Drama.
     */
    private fun JSONArray?.parseStringArray(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            repeat(length()) { index ->
                cleanString(optString(index))?.let(::add)
            }
        }
    }

    /**
     * The has and isNull guard makes a missing key and an explicit JSON null both give null, and
     * zero or negative values give null as well.
     */
    internal fun JSONObject.readPositiveLong(key: String): Long? = if (has(key) && !isNull(key)) optLong(key, 0L).takeIf { it > 0L } else null

    private fun JSONObject.readPositiveInt(key: String): Int? = if (has(key) && !isNull(key)) optInt(key, 0).takeIf { it > 0 } else null

    /**
     * NaN serves as the "could not read" marker, so a non-numeric value also yields null.
     */
    private fun JSONObject.readDouble(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key, Double.NaN).takeIf { !it.isNaN() } else null

    internal fun JSONObject.nullableString(key: String): String? = if (has(key) && !isNull(key)) cleanString(optString(key)) else null

    /**
     * Trims first, then treats blank text and the literal word "null" in any case as absent,
     * because org.json's optString can return "null" for JSON nulls.
     */
    internal fun cleanString(value: String?): String? {
        val cleaned = value?.trim() ?: return null
        if (cleaned.isBlank()) return null
        if (cleaned.equals("null", ignoreCase = true)) return null
        return cleaned
    }

    internal fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }

    /**
     * The operation phrase is placed into the sentence, so getItem's "load this title" with 403
     * reads "...not permitted to load this title."
     */
    internal fun jellyfinHttpMessage(operation: String, responseCode: Int): String = when (responseCode) {
        401 -> "Your Jellyfin session is no longer authorised."
        403 -> "Your Jellyfin session is valid, but this user is not permitted to $operation."
        404 -> "BelvaLin could not find the Jellyfin service required to $operation."
        // These statuses are grouped as temporary so the message invites a retry instead of
        // reporting the raw code.
        408, 425, 429, 500, 502, 503, 504 -> "Jellyfin is temporarily unavailable while trying to $operation. Please try again."
        else -> "Jellyfin returned HTTP $responseCode while trying to $operation."
    }

    /**
     * Produces MediaBrowser Client="BelvaLin", Device="Android TV", DeviceId="…", Version="…",
     * with the fields in that fixed order.
     */
    internal fun buildAuthorizationHeader(deviceId: String?, accessToken: String?): String = buildString {
        append("MediaBrowser ")
        append("Client=\"").append(CLIENT_NAME).append("\", ")
        append("Device=\"").append(DEVICE_NAME).append("\", ")
        append("DeviceId=\"").append(deviceId).append("\", ")
        append("Version=\"").append(CLIENT_VERSION).append("\"")

        // The Token field is added only when a non-blank token exists, so the same builder serves
        // both before and after sign-in.
        if (!accessToken.isNullOrBlank()) {
            append(", Token=\"").append(accessToken).append("\"")
        }
    }

    internal fun normaliseServerUrl(value: String): String {
        // Trailing slashes are removed, so results can be joined directly with paths such as
        // "/System/Info/Public".
        val cleaned = value.trim().trimEnd('/')
        if (cleaned.isBlank()) throw IllegalArgumentException("Enter your Jellyfin server address.")
        return if (cleaned.startsWith("http://", ignoreCase = true) || cleaned.startsWith("https://", ignoreCase = true)) cleaned else "http://$cleaned"
    }
}

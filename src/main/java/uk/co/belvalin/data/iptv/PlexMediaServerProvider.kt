/*
 * Connects the app to a Plex Media Server over its HTTP JSON API and maps Plex metadata into the
 * app's shared media-server models. Each suspending call switches to the IO dispatcher, wraps its
 * work in a Result, and sends a synchronous GET through executeContainerGet; the JSON is then
 * unwrapped from MediaContainer and parsed by the parse helpers. Every request goes through
 * requirePlexSession first, and serverUrl builds the address, rewriting private-address
 * plex.direct hosts to plain local HTTP. Playback reports run the other way: they are queued as
 * fire-and-forget calls on the shared OkHttp client, and their failures are ignored.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Stateless singleton: its only state is the OkHttp client, which is built once and shared by all
 * calls and sessions.
 */
object PlexMediaServerProvider : MediaServerProvider {
    override val type: MediaServerProviderType = MediaServerProviderType.PLEX
    /**
     * Matches the methods below: collections and recently-added lookups go to the server, while
     * both playlist methods always return a failure.
     */
    override val capabilities: MediaServerCapabilities = MediaServerCapabilities(
        collections = true,
        recentlyAdded = true,
        playlists = false
    )

    private const val PRODUCT_NAME = "BelvaLin"
    private const val LIBRARY_IDENTIFIER = "com.plexapp.plugins.library"
    /**
     * Always fails, because Plex sessions come from the link-code flow rather than a username and
     * password, so none of the arguments are used.
     */
    override suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String,
        deviceId: String
    ): Result<MediaServerSession> = Result.failure(
        IllegalStateException(
            "Plex uses Plex Link authentication. Choose Plex and use the link code shown by BelvaLin."
        )
    )

    /**
     * A container size of 1 keeps the probe small; any failure, including an HTTP error, a parse
     * error or an incomplete session, yields false rather than an exception.
     */
    override suspend fun validateSession(session: MediaServerSession): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            executeContainerGet(session, "/library/sections", containerSize = 1)
            true
        }.getOrDefault(false)
    }

    override suspend fun getLibraries(session: MediaServerSession): Result<List<MediaServerLibrary>> = withContext(Dispatchers.IO) {
        loadLibraries(session)
    }

    override suspend fun getItem(
        session: MediaServerSession,
        itemId: String
    ): Result<MediaServerMediaItem> = withContext(Dispatchers.IO) {
        loadItem(session, itemId)
    }

    override suspend fun getLibraryItems(
        session: MediaServerSession,
        library: MediaServerLibrary
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        loadLibraryItems(session, library)
    }

    /**
     * Plex library sections serve as collections here: only movie and show sections are kept,
     * capped at MAX_COLLECTIONS_PER_PROVIDER, and a section without a title is skipped.
     */
    override suspend fun getCollections(session: MediaServerSession): Result<List<MediaServerCollection>> = withContext(Dispatchers.IO) {
        runCatching {
            val directories = executeContainerGet(session, "/library/sections")
                .optJSONArray("Directory") ?: JSONArray()
            val collections = mutableListOf<MediaServerCollection>()
            for (index in 0 until directories.length()) {
                if (collections.size >= BelvaLinLimits.MAX_COLLECTIONS_PER_PROVIDER) break
                val section = directories.optJSONObject(index) ?: continue
                // ratingKey already takes the last path segment of key, so the raw key is used
                // only when that segment is blank, for example when key ends with a slash.
                val key = ratingKey(section).ifBlank { section.opt("key")?.toString().orEmpty() }
                    .takeIf { it.isNotBlank() } ?: continue
                val type = nullableString(section, "type").orEmpty()
                if (!type.equals("movie", true) && !type.equals("show", true)) continue
                collections += MediaServerCollection(
                    id = key,
                    name = nullableString(section, "title") ?: continue,
                    primaryImageTag = nullableString(section, "thumb"),
                    backdropImageTag = nullableString(section, "art")
                )
            }
            collections
        }
    }

    override suspend fun getCollectionItems(
        session: MediaServerSession,
        collection: MediaServerCollection
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // The collection id is a section id from getCollections, so it is placed directly in
            // the sections path; a blank id fails the Result through require.
            val safeSectionId = collection.id.trim()
            require(safeSectionId.isNotBlank()) { "Media Server collection identifier is required." }
            // The container-size header caps the listing at MAX_COLLECTION_ITEMS, and items of
            // unsupported types are then dropped by parseMediaItem.
            val container = executeContainerGet(
                session = session,
                path = "/library/sections/$safeSectionId/all",
                containerSize = BelvaLinLimits.MAX_COLLECTION_ITEMS
            )
            parseMediaItems(collectMetadata(container))
        }
    }

    override suspend fun getHomeArtworkItems(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        loadHomeArtworkItems(session, limit)
    }

    override suspend fun getRecentlyAdded(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        getRecentlyAddedResult(session, limit)
    }

    /**
     * Always fails, which matches playlists = false in capabilities; no request is sent.
     */
    override suspend fun getPlaylists(
        session: MediaServerSession
    ): Result<List<MediaServerPlaylist>> = withContext(Dispatchers.IO) {
        Result.failure(
            IllegalArgumentException("Media Server playlists are not supported by Plex.")
        )
    }

    override suspend fun getPlaylistItems(
        session: MediaServerSession,
        playlist: MediaServerPlaylist
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        Result.failure(
            IllegalArgumentException("Media Server playlists are not supported by Plex.")
        )
    }

    override suspend fun getSeasons(session: MediaServerSession, seriesId: String): Result<List<MediaServerSeason>> = withContext(Dispatchers.IO) {
        getSeasonsResult(session, seriesId)
    }

    /**
     * seriesId is not used because a Plex season's children are its episodes, so the season's
     * rating key alone addresses them.
     */
    override suspend fun getEpisodes(session: MediaServerSession, seriesId: String, seasonId: String): Result<List<MediaServerEpisode>> = withContext(Dispatchers.IO) {
        runCatching {
            val container = executeContainerGet(session, "/library/metadata/${seasonId.trim()}/children")
            val metadata = collectMetadata(container)
            buildList {
                for (index in 0 until metadata.length()) {
                    val item = metadata.optJSONObject(index) ?: continue
                    val id = ratingKey(item)
                    // Children that are not episodes, or that have no id, are skipped, and so is
                    // any episode without a title, through the continue in the constructor.
                    if (id.isBlank() || nullableString(item, "type") != "episode") continue
                    add(
                        MediaServerEpisode(
                            id = id,
                            name = nullableString(item, "title") ?: continue,
                            overview = nullableString(item, "summary"),
                            seasonNumber = item.optInt("parentIndex", 0),
                            indexNumber = item.optInt("index", 0),
                            runTimeTicks = durationTicks(item),
                            primaryImageTag = firstNonBlank(item.optString("thumb"), null),
                            played = item.optInt("viewCount", 0) > 0,
                            playbackPositionTicks = item.optLong("viewOffset", 0).coerceAtLeast(0) * 10_000L
                        )
                    )
                }
            }.sortedWith(compareBy<MediaServerEpisode> { it.indexNumber.takeIf { number -> number > 0 } ?: Int.MAX_VALUE }.thenBy { it.name })
        }
    }

    override suspend fun getContinueWatching(session: MediaServerSession, limit: Int): Result<List<MediaServerResumeItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val container = executeContainerGet(
                session = session,
                path = "/library/onDeck",
                containerSize = limit.coerceIn(1, 10)
            )
            val metadata = collectMetadata(container)
            buildList {
                for (index in 0 until metadata.length()) {
                    // parseResumeItem returns null for entries without a positive offset and
                    // duration, so on-deck items that have not been started never appear.
                    metadata.optJSONObject(index)?.let(::parseResumeItem)?.let(::add)
                }
            }
        }
    }

    override suspend fun search(
        session: MediaServerSession,
        query: String
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // The search endpoint groups its results into hubs, which collectMetadata flattens
            // before parsing; hub entries of unsupported types are dropped.
            val container = executeContainerGet(
                session,
                "/hubs/search",
                query = mapOf("query" to query.trim())
            )
            parseMediaItems(collectMetadata(container))
        }
    }

    /**
     * Builds a fetchable image URL from the tag path, falling back to a metadata path chosen by
     * imageType; quality and maxWidth do not affect the result.
     */
    override fun buildImageUrl(
        session: MediaServerSession,
        itemId: String,
        imageType: String,
        imageTag: String?,
        maxWidth: Int,
        quality: Int
    ): String {
        requirePlexSession(session)
        val path = imageTag?.trim()?.takeIf { it.isNotBlank() }
            ?: if (imageType.equals("Backdrop", true)) {
                "/library/metadata/$itemId"
            } else {
                "/library/metadata/$itemId/thumb"
            }
        val absolute = path.startsWith("http://", true) || path.startsWith("https://", true)
        val raw = if (absolute) {
            path
        } else {
            "${session.serverUrl.trimEnd('/')}/${path.trimStart('/')}"
        }
        // An absolute URL on a different host than the server is returned untouched, so the token
        // is not sent to it; relative paths and same-host URLs get the token added. For example,
        // tag /library/metadata/5/thumb becomes the server URL plus that path plus the token
        // query.
        return if (absolute && path.toHttpUrl().host != session.serverUrl.toHttpUrl().host) path else appendToken(raw, session)
    }

    override suspend fun resolvePlaybackSource(
        session: MediaServerSession,
        itemId: String,
        requestedPlaySessionId: String
    ): Result<MediaServerPlaybackSource> = withContext(Dispatchers.IO) {
        runCatching {
            requirePlexSession(session)
            val cleanItemId = itemId.trim()
            require(cleanItemId.isNotBlank()) { "Media Server item ID is required." }
            // A blank requested id is replaced with a fresh random UUID, and that UUID becomes the
            // session parameter of the stream URL.
            val playSessionId = requestedPlaySessionId?.trim()?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString()
            // Loads the item first so that an unknown or unreachable id fails through getOrThrow
            // before the metadata request is made.
            getItem(session, cleanItemId).getOrThrow()
            val container = executeContainerGet(session, "/library/metadata/$cleanItemId")
            val mediaContainer = container.optJSONArray("Metadata")?.optJSONObject(0)
            val media = mediaContainer?.optJSONArray("Media")?.optJSONObject(0)
            val part = media?.optJSONArray("Part")?.optJSONObject(0)
            // Only the first Media and first Part are examined, and their key must be a
            // server-relative path; the key itself is not put into the URL but only decides
            // whether the item is treated as playable.
            val key = part?.optString("key")?.trim()?.takeIf { it.startsWith("/") }

            // The stream asks the server to pass the video through (directStream=1).
            MediaServerPlaybackSource(
                url = key?.let { appendToken(buildDirectStreamUrl(session, cleanItemId, playSessionId), session) }
                    ?: throw IOException("Plex did not return a playable media part for this title."),
                playSessionId = playSessionId,
                mediaSourceId = media?.optString("id")?.takeIf { it.isNotBlank() },
                playMethod = "DirectStream"
            )
        }
    }

    /**
     * Requests direct streaming from the universal transcoder rather than a raw file URL, so the
     * server can remux when needed.
     */
    override fun buildDirectStreamUrl(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String
    ): String = buildUniversalTranscodeUrl(
        session = session,
        itemId = itemId,
        playSessionId = playSessionId,
        forceVideoTranscode = false
    )

    /**
     * Plex progress needs only the item key and the time, so the start report is the same progress
     * call as the later updates.
     */
    override fun reportPlaybackStart(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long
    ) {
        postProgressAsync(session, item.id, positionMs)
    }

    override fun reportPlaybackProgress(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        paused: Boolean
    ) {
        postProgressAsync(session, item.id, positionMs)
    }

    override fun reportPlaybackStopped(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        failed: Boolean
    ) {
        postProgressAsync(session, item.id, positionMs)
        // Progress is always sent first, then a scrobble only for a playback that did not fail and
        // passed the watched threshold in shouldMarkWatched.
        if (shouldMarkWatched(item, positionMs) && !failed) {
            postScrobbleAsync(session, item.id)
        }
    }

    /**
     * Items whose type is unsupported or whose id is missing are left out rather than failing the
     * whole list, so the result can be shorter than the input array.
     */
    internal fun parseMediaItems(metadata: JSONArray): List<MediaServerMediaItem> {
        val items = mutableListOf<MediaServerMediaItem>()
        for (index in 0 until metadata.length()) {
            metadata.optJSONObject(index)
                ?.let(::parseMediaItem)
                ?.let(items::add)
        }
        return items
    }

    private fun parseMediaItem(json: JSONObject): MediaServerMediaItem? {
        val id = ratingKey(json)
        if (id.isBlank()) return null
        // Types outside this mapping, for example season or artist, return null so that the caller
        // skips them.
        val kind = when (json.optString("type").trim().lowercase(Locale.ROOT)) {
            "movie" -> MediaServerMediaKind.MOVIE
            "show" -> MediaServerMediaKind.SERIES
            "episode", "clip", "video" -> MediaServerMediaKind.VIDEO
            else -> return null
        }
        // Plex times are in milliseconds and are stored as 100 ns ticks: a viewOffset of 90,000 ms
        // becomes 900,000,000 ticks, and a negative offset becomes 0.
        return MediaServerMediaItem(
            id = id,
            name = json.optString("title").trim().ifBlank { "Untitled" },
            kind = kind,
            overview = nullableString(json, "summary"),
            productionYear = json.optInt("year", 0).takeIf { it > 0 },
            communityRating = json.optDouble("rating", Double.NaN).takeIf { !it.isNaN() && it > 0.0 },
            runTimeTicks = durationTicks(json),
            primaryImageTag = firstNonBlank(json.optString("thumb"), json.optString("grandparentThumb")),
            backdropImageTag = nullableString(json, "art"),
            played = json.optInt("viewCount", 0) > 0,
            playbackPositionTicks = json.optLong("viewOffset", 0).coerceAtLeast(0) * 10_000L,
            favourite = false,
            genres = parseTags(json.optJSONArray("Genre")),
            seriesName = nullableString(json, "grandparentTitle"),
            seasonNumber = json.optInt("parentIndex", 0).takeIf { it > 0 },
            episodeNumber = json.optInt("index", 0).takeIf { it > 0 },
            dateAddedEpochSeconds = json.optLong("addedAt", 0).takeIf { it > 0 }
        )
    }

    internal fun parseResumeItem(json: JSONObject): MediaServerResumeItem? {
        val id = ratingKey(json)
        if (id.isBlank()) return null
        val kind = when (json.optString("type").trim().lowercase(Locale.ROOT)) {
            "episode" -> "Episode"
            "movie" -> "Movie"
            else -> "Video"
        }
        val progress = json.optLong("viewOffset", 0).coerceAtLeast(0)
        val duration = json.optLong("duration", 0).coerceAtLeast(0)
        // A resume entry needs both a positive offset and a positive duration, so unstarted items
        // and items with an unknown length are dropped.
        if (progress <= 0 || duration <= 0) return null
        return MediaServerResumeItem(
            id = id,
            name = json.optString("title").trim().ifBlank { "Untitled" },
            type = kind,
            seriesId = nullableString(json, "grandparentRatingKey"),
            seriesName = nullableString(json, "grandparentTitle"),
            seasonNumber = json.optInt("parentIndex", 0).takeIf { it > 0 },
            episodeNumber = json.optInt("index", 0).takeIf { it > 0 },
            imageType = "Primary",
            imageTag = firstNonBlank(json.optString("thumb"), json.optString("grandparentThumb")),
            backdropImageTag = nullableString(json, "art"),
            playbackPositionTicks = progress * 10_000L,
            runTimeTicks = duration * 10_000L
        )
    }

    /**
     * Returns the top-level Metadata array when it exists, and otherwise concatenates the Metadata
     * arrays of every Hub in order; a container with neither gives an empty array.
     */
    internal fun collectMetadata(container: JSONObject): JSONArray {
        container.optJSONArray("Metadata")?.let { return it }
        val flattened = JSONArray()
        val hubs = container.optJSONArray("Hub") ?: return flattened
        for (hubIndex in 0 until hubs.length()) {
            val metadata = hubs.optJSONObject(hubIndex)?.optJSONArray("Metadata") ?: continue
            for (itemIndex in 0 until metadata.length()) {
                metadata.optJSONObject(itemIndex)?.let(flattened::put)
            }
        }
        return flattened
    }

    /**
     * Returns the first stream whose streamType is 1, or null when the part or its Stream array is
     * missing.
     */
    internal fun findVideoStream(part: JSONObject?): JSONObject? {
        val streams = part?.optJSONArray("Stream") ?: return null
        for (index in 0 until streams.length()) {
            val stream = streams.optJSONObject(index) ?: continue
            // Plex stream type 1 is a video stream
            if (stream.optInt("streamType", 0) == 1) return stream
        }
        return null
    }

    /**
     * A missing key, a null object and any value of zero or below all give null.
     */
    internal fun positiveInt(json: JSONObject?, key: String): Int? =
        json?.optInt(key, 0)?.takeIf { it > 0 }

    internal fun positiveDouble(json: JSONObject?, key: String): Double? =
        json?.optDouble(key, 0.0)?.takeIf { it > 0.0 }

    /**
     * Maps the common named rates directly, and otherwise strips fps and parses the rest, so
     * 23.976fps gives 23.976; text that cannot be parsed and values of zero or below give null.
     */
    internal fun plexFrameRate(value: String?): Double? {
        val normalised = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (normalised.isBlank()) return null
        when (normalised) {
            "24p" -> return 24.0
            "25p" -> return 25.0
            "30p" -> return 30.0
            "50p" -> return 50.0
            "60p" -> return 60.0
        }
        return normalised.replace("fps", "").replace("", "").trim()
            .toDoubleOrNull()
            ?.takeIf { it > 0.0 }
    }

    // Plex durations are in milliseconds; converted to 100 ns ticks.
    private fun durationTicks(json: JSONObject): Long? =
        json.optLong("duration", 0L).takeIf { it > 0L }?.times(10_000L)

    /**
     * Prefers ratingKey and otherwise uses the last path segment of key without its query, so
     * /library/sections/4?x=1 yields 4; when neither is present the result is an empty string,
     * which callers treat as "skip".
     */
    internal fun ratingKey(json: JSONObject): String {
        val explicit = json.opt("ratingKey")?.toString()
        val fromKey = json.optString("key")
            .substringAfterLast('/')
            .substringBefore('?')
        return firstNonBlank(explicit, fromKey).orEmpty()
    }

    /**
     * Entries that are not objects, or whose tag is blank, are skipped.
     */
    private fun parseTags(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val tags = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val tag = array.optJSONObject(index)?.optString("tag")?.trim().orEmpty()
            if (tag.isNotBlank()) tags += tag
        }
        return tags
    }

    /**
     * The threshold is the lower of 90% of the duration and the duration minus two minutes: for
     * 3,600,000 ms it is 3,240,000, and for 600,000 ms it is 480,000. Below two minutes the second
     * term becomes 0, so any position counts, and an unknown or non-positive duration never marks
     * the item watched.
     */
    private fun shouldMarkWatched(item: MediaServerPlaybackItem, positionMs: Long): Boolean {
        val durationMs = item.durationMs ?: return false
        if (durationMs <= 0L) return false
        return positionMs >= minOf((durationMs * 0.9).toLong(), (durationMs - 120_000L).coerceAtLeast(0L))
    }

    /**
     * callTimeout caps the whole call at 45 seconds, including redirects and reading the body, on
     * top of the per-phase timeouts.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Builds the request on the calling thread and enqueues it; errors from building the URL,
     * including an invalid server URL, are swallowed, but cancellation is rethrown so that
     * coroutine cancellation still propagates.
     */
    private fun postProgressAsync(
        session: MediaServerSession,
        itemId: String,
        positionMs: Long
    ) {
        try {
            val request = authenticatedRequestBuilder(
                session,
                serverUrl(
                    session,
                    "/:/progress",
                    mapOf(
                        "key" to itemId,
                        "time" to positionMs.coerceAtLeast(0L).toString(),
                        "identifier" to LIBRARY_IDENTIFIER
                    )
                )
            ).get().build()
            enqueueIgnoringBody(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Progress reporting is best effort.
        }
    }

    /**
     * Asks the server to mark the item as watched; like progress, it is queued and any failure is
     * ignored.
     */
    private fun postScrobbleAsync(session: MediaServerSession, itemId: String) {
        try {
            val request = authenticatedRequestBuilder(
                session,
                serverUrl(
                    session,
                    "/:/scrobble",
                    mapOf(
                        "key" to itemId,
                        "identifier" to LIBRARY_IDENTIFIER
                    )
                )
            ).get().build()
            enqueueIgnoringBody(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Scrobbling is best effort.
        }
    }

    /**
     * The callback closes every response so that the pooled connection is released; a network
     * failure is silently dropped.
     */
    private fun enqueueIgnoringBody(request: Request) {
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    /**
     * The token, client identifier and other X-Plex values travel as query parameters, so the URL
     * works without the headers added by authenticatedRequestBuilder. forceVideoTranscode = false
     * sets directStream and directStreamAudio to 1, while directPlay is always 0.
     */
    internal fun buildUniversalTranscodeUrl(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String,
        forceVideoTranscode: Boolean
    ): String {
        requirePlexSession(session)
        return serverUrl(
            session,
            "/video/:/transcode/universal/start.m3u8",
            mapOf(
                "path" to "/library/metadata/$itemId",
                "mediaIndex" to "0",
                "partIndex" to "0",
                "protocol" to "",
                "offset" to "0",
                "location" to "",
                "directPlay" to "0",
                "directStream" to if (forceVideoTranscode) "0" else "1",
                "directStreamAudio" to if (forceVideoTranscode) "0" else "1",
                "fastSeek" to "1",
                "autoAdjustQuality" to "0",
                "videoQuality" to "100",
                "videoResolution" to "",
                "maxVideoBitrate" to "12000",
                "videoBitrate" to "12000",
                "mediaBufferSize" to "40000",
                "subtitleSize" to "100",
                "audioBoost" to "100",
                "includeCodecs" to "1",
                "session" to playSessionId,
                "X-Plex-Product" to PRODUCT_NAME,
                "X-Plex-Version" to "",
                "X-Plex-Platform" to "Android",
                "X-Plex-Device" to "Android TV",
                "X-Plex-Model" to PRODUCT_NAME,
                "X-Plex-Client-Identifier" to session.deviceId,
                "X-Plex-Token" to session.accessToken
            )
        )
    }

    /**
     * Normalises plex.direct hosts first, then appends the token, the client identifier and the
     * product name as query parameters; an unparsable URL throws IllegalArgumentException from
     * toHttpUrl.
     */
    internal fun appendToken(rawUrl: String, session: MediaServerSession): String =
        normaliseLocalPlexUrl(rawUrl).toHttpUrl().newBuilder()
            .addQueryParameter("X-Plex-Token", session.accessToken)
            .addQueryParameter("X-Plex-Client-Identifier", session.deviceId)
            .addQueryParameter("X-Plex-Product", PRODUCT_NAME)
            .build()
            .toString()

    internal fun executeContainerGet(
        session: MediaServerSession,
        path: String,
        query: Map<String, String> = emptyMap(),
        containerSize: Int? = null
    ): JSONObject {
        // A blank body arrives as {} from executeGet, so it parses to an empty object; a body that
        // is not JSON throws JSONException, which the callers' runCatching turns into a failed
        // Result.
        val root = JSONObject(executeGet(session, path, query, containerSize))
        // Plex wraps its payloads in MediaContainer, and the root object is used when that wrapper
        // is missing.
        return root.optJSONObject("MediaContainer") ?: root
    }

    private fun executeGet(
        session: MediaServerSession,
        path: String,
        query: Map<String, String> = emptyMap(),
        containerSize: Int? = null
    ): String {
        // Blocking call: callers run it inside withContext(Dispatchers.IO).
        requirePlexSession(session)
        val request = authenticatedRequestBuilder(session, serverUrl(session, path, query))
            .get()
            .also { builder ->
                containerSize?.let {
                    // Paging headers always start at 0, so only the first containerSize entries
                    // are fetched; with no size, the server's default listing applies.
                    builder.header("X-Plex-Container-Start", "0")
                    builder.header("X-Plex-Container-Size", it.toString())
                }
            }
            .build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) {
                // Only the status code reaches the message; the body of an error response is
                // discarded.
                throw IOException(plexHttpMessage("load Media Server data", response.code))
            }
            return body.ifBlank { "{}" }
        }
    }

    /**
     * 401 and 403 get session-specific wording; 408, 425, 429 and the listed 5xx codes get the
     * "try again" message, and any other code is reported with its number, for example "HTTP 418".
     */
    private fun plexHttpMessage(operation: String, responseCode: Int): String {
        return when (responseCode) {
            401 -> "Your Plex session is no longer authorised."
            403 -> "Your Plex session is valid, but this user is not permitted to $operation."
            404 -> "Plex could not $operation because the requested endpoint was not found."
            408, 425, 429, 500, 502, 503, 504 ->
                "Plex is temporarily unavailable while trying to $operation. Please try again."
            else -> "Plex could not $operation (HTTP $responseCode)."
        }
    }

    /**
     * Sends the token and client identifier as headers, and Accept asks for JSON so that the JSON
     * parsing in executeContainerGet can read the response.
     */
    private fun authenticatedRequestBuilder(
        session: MediaServerSession,
        url: String
    ): Request.Builder = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .header("X-Plex-Token", session.accessToken)
        .header("X-Plex-Client-Identifier", session.deviceId)
        .header("X-Plex-Product", PRODUCT_NAME)
        .header("X-Plex-Version", "")
        .header("X-Plex-Platform", "Android TV")
        .header("X-Plex-Device", "Android TV")
        .header("X-Plex-Pms-Api-Version", "1.0.0")

    /**
     * Leading slashes on path and trailing slashes on the base are trimmed so that exactly one
     * slash joins them; query values are encoded by the HttpUrl builder.
     */
    private fun serverUrl(
        session: MediaServerSession,
        path: String,
        query: Map<String, String> = emptyMap()
    ): String {
        val base = normaliseLocalPlexUrl(session.serverUrl.trimEnd('/'))
        val builder = "$base/${path.trimStart('/')}".toHttpUrl().newBuilder()
        query.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        return builder.build().toString()
    }

    private fun normaliseLocalPlexUrl(rawUrl: String): String {
        val parsed = (try {
            rawUrl.toHttpUrl()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }) ?: return rawUrl
        if (!parsed.scheme.equals("https", true) || !parsed.host.endsWith(".plex.direct", true)) {
            return rawUrl
        }
        // Reads the dash-separated octets from the first host label; labels that are not numbers
        // are dropped, so a label without exactly four numeric parts fails the size check.
        val octets = parsed.host
            .substringBefore('.')
            .split('-')
            .mapNotNull { it.toIntOrNull() }
        if (octets.size != 4 || octets.any { it !in 0..255 } || !isPrivateIpv4(octets)) {
            return rawUrl
        }
        val localIpAddress = octets.joinToString(".")
        return parsed.newBuilder()
            .scheme("http")
            .host(localIpAddress)
            .build()
            .toString()
    }

    /**
     * Covers the three private IPv4 ranges 10/8, 172.16/12 and 192.168/16; the caller guarantees
     * the list has four entries.
     */
    private fun isPrivateIpv4(octets: List<Int>): Boolean = when {
        octets[0] == 10 -> true
        octets[0] == 172 && octets[1] in 16..31 -> true
        octets[0] == 192 && octets[1] == 168 -> true
        else -> false
    }

    /**
     * Throws IllegalArgumentException through require; inside runCatching this becomes a failed
     * Result, while in buildImageUrl it reaches the caller.
     */
    internal fun requirePlexSession(session: MediaServerSession) {
        require(session.provider == MediaServerProviderType.PLEX) {
            "The supplied Media Server session is not a Plex session."
        }
        require(session.serverUrl.isNotBlank() && session.accessToken.isNotBlank() && session.deviceId.isNotBlank()) {
            "The Plex session is incomplete."
        }
    }

    /**
     * Values are trimmed before the test, so the returned value is trimmed as well, and null comes
     * back when every value is null or blank.
     */
    internal fun firstNonBlank(vararg values: String?): String? =
        values.asSequence().mapNotNull { it?.trim() }.firstOrNull { it.isNotBlank() }

    /**
     * Missing keys and whitespace-only values both give null, so callers can use ?: to fall back
     * or skip.
     */
    internal fun nullableString(json: JSONObject, name: String): String? =
        json.optString(name).trim().takeIf { it.isNotBlank() }

}

/*
 * Implements the MediaServerProvider contract for Emby servers, using OkHttp for HTTP and org.json
 * for parsing. Each request URL is built under apiBase, which is the normalised server URL plus
 * "/emby". Authenticated requests get the session token from authenticatedRequestBuilder. The
 * suspend methods defined here run their blocking calls on Dispatchers.IO inside runCatching and
 * return a Result, and the parse helpers turn JSON arrays into model objects, dropping entries
 * that lack an id or name. resolvePlaybackSource posts the device profile, picks a media source
 * and returns a stream URL. Playback reports are queued without blocking, and their failures are
 * ignored.
 */
package uk.co.belvalin.data.iptv

import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a singleton object, it gives every call the one OkHttpClient below and its connection pool;
 * the object itself keeps no per-session state, so every method takes the session it works on.
 */
object EmbyMediaServerProvider : MediaServerProvider {

    /**
     * These name constants fill the Client and Device fields of the X-Emby-Authorization header
     * assembled in buildAuthorizationHeader.
     */
    private const val CLIENT_NAME = "BelvaLin"
    private const val DEVICE_NAME = "Android TV"
    private val CLIENT_VERSION = ""

    override val type = MediaServerProviderType.EMBY

    /**
     * These capability flags are all set to true, and the matching endpoints are implemented
     * below: collections, favourites, recently added and next up.
     */
    override val capabilities = MediaServerCapabilities(
        collections = true,
        favourites = true,
        recentlyAdded = true,
        nextUp = true,
    )

    /**
     * This is the content type for the JSON bodies sent to PlaybackInfo and the Sessions/Playing
     * report endpoints.
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Holds the status code and the whole body, read while the response was open. Callers check
     * the code themselves, so a non-200 response still returns its body instead of throwing.
     */
    data class EmbyHttpResult(
        val code: Int,
        val body: String,
    )

    /**
     * The connect and read limits cover single phases, while the 45-second call timeout caps the
     * whole exchange, redirects included. Redirects are followed across http and https.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Sign-in is delegated to authenticateByName, which receives the raw server URL and the device
     * id unchanged.
     */
    override suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String,
        deviceId: String,
    ): Result<MediaServerSession> = authenticateByName(serverUrl, username, password, deviceId)

    /**
     * Asks System/Info with the saved credentials and returns true only for HTTP 200.
     */
    override suspend fun validateSession(session: MediaServerSession): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // A non-Emby session throws here inside runCatching, so it ends up as false rather
            // than as an exception.
            requireEmbySession(session)
            val request = authenticatedRequestBuilder(
                session,
                buildApiUrl(session.serverUrl, listOf("System", "Info")).toString()
            )
                .get()
                .build()
            // Each status other than 200, 401 or 403 throws here and is turned into false by the
            // handler below.
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    HttpURLConnection.HTTP_OK -> true
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN -> false
                    else -> throw Exception(embyHttpMessage("validate", response.code))
                }
            }
        }.getOrElse { error ->
            if (error is CancellationException) {
                // runCatching also catches coroutine cancellation; rethrowing it lets the caller's
                // coroutine stop instead of having cancellation reported as an invalid session.
                throw error
            }
            // Network errors, bad URLs and unexpected status codes all count as an invalid session
            // here, not as errors.
            false
        }
    }

    override suspend fun getLibraries(session: MediaServerSession): Result<List<MediaServerLibrary>> =
        loadLibraries(session)

    /**
     * Looks up a single title through the same user Items query used for favourites and
     * collections, filtered by the Ids parameter.
     */
    override suspend fun getItem(
        session: MediaServerSession,
        itemId: String,
    ): Result<MediaServerMediaItem> {
        val parameters = linkedMapOf(
            "Ids" to itemId,
            "Limit" to "1"
        )
        // Even with the Ids filter, the first item is accepted only if its id equals itemId
        // exactly. An empty or non-matching response becomes a failed Result carrying the "no
        // longer available" message.
        return getSpecialItems(session, parameters, "load this title").mapCatching { items ->
            items.firstOrNull { it.id == itemId }
                ?: throw IllegalStateException("This title is no longer available to this user.")
        }
    }

    override suspend fun getLibraryItems(
        session: MediaServerSession,
        library: MediaServerLibrary,
    ): Result<List<MediaServerMediaItem>> = loadLibraryItems(session, library)

    override suspend fun getCollections(
        session: MediaServerSession,
    ): Result<List<MediaServerCollection>> = loadCollections(session)

    override suspend fun getCollectionItems(
        session: MediaServerSession,
        collection: MediaServerCollection,
    ): Result<List<MediaServerMediaItem>> {
        // Asks recursively for the movies, series and videos under the collection's id, sorted by
        // name, so items in nested folders are included.
        val parameters = linkedMapOf(
            "ParentId" to collection.id,
            "Recursive" to "true",
            "IncludeItemTypes" to "Movie,Series,Video",
            "SortBy" to "SortName",
            "SortOrder" to "Ascending"
        )
        return getSpecialItems(session, parameters, "load ${collection.name}")
    }

    override suspend fun getFavourites(
        session: MediaServerSession,
        limit: Int,
    ): Result<List<MediaServerMediaItem>> {
        // The limit is clamped to 1..500 before it is sent: a request for 0 asks for 1, and a
        // request for 1000 asks for 500.
        val parameters = linkedMapOf(
            "Recursive" to "true",
            "IncludeItemTypes" to "Movie,Series,Video",
            "Filters" to "IsFavorite",
            "Limit" to limit.coerceIn(1, 500).toString(),
            "SortBy" to "SortName",
            "SortOrder" to "Ascending"
        )
        return getSpecialItems(session, parameters, "load favourites")
    }

    override suspend fun setFavourite(
        session: MediaServerSession,
        itemId: String,
        favourite: Boolean,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Marks or unmarks an item as a favourite for the session's user, and fails unless the
        // server replies with a 2xx status.
        runCatching {
            requireEmbySession(session)
            // The value returned by EmbyId.require, not the raw itemId, becomes the path segment.
            val item = EmbyId.require(itemId, "Emby item")
            val url = buildApiUrl(
                session.serverUrl,
                listOf("Users", session.userId, "FavoriteItems", item),
            )
            // The builder's default GET request is built first, then rebuilt with the method
            // chosen by the favourite flag.
            val request = authenticatedRequestBuilder(session, url.toString())
                .build()
                .let { plain ->
                    if (favourite) {
                        // Setting a favourite POSTs an empty body to
                        // Users/{userId}/FavoriteItems/{item}.
                        plain.newBuilder()
                            .post("".toRequestBody())
                            .build()
                    } else {
                        // Clearing a favourite sends DELETE to that same URL.
                        plain.newBuilder()
                            .delete()
                            .build()
                    }
                }
            client.newCall(request).execute().use { response ->
                if (response.code !in 200..299) {
                    // Any 2xx status counts as success; nothing is read from the body.
                    throw Exception(embyHttpMessage("update favourite state", response.code))
                }
            }
        }
    }

    /**
     * This is the shared loader for user-scoped item queries. It takes the caller's parameters,
     * adds default fields, runs the GET and parses the Items array into media items.
     */
    private suspend fun getSpecialItems(
        session: MediaServerSession,
        parameters: LinkedHashMap<String, String>,
        operation: String,
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            requireEmbySession(session)
            // The caller's map is copied, so it is never changed, and putIfAbsent keeps any Fields
            // or EnableUserData the caller already set. EnableUserData supplies the played,
            // position and favourite values that parseMediaItem reads.
            val mutableParameters = LinkedHashMap(parameters).apply {
                putIfAbsent("Fields", "Overview,Genres,People")
                putIfAbsent("EnableUserData", "true")
            }
            val url = buildApiUrl(
                serverUrl = session.serverUrl,
                pathSegments = listOf("Users", session.userId, "Items"),
                queryParameters = mutableParameters,
            )
            val (code, raw) = executeAuthenticatedGet(session, url)
            if (code != HttpURLConnection.HTTP_OK) {
                throw Exception(embyHttpMessage(operation, code))
            }
            // A response without an Items array gives an empty list rather than an error; a body
            // that isn't a JSON object still throws and becomes a failed Result.
            val items = JSONObject(raw).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    // Entries that aren't objects are skipped, and so is any entry that
                    // parseMediaItem rejects, for example one whose Type is Season.
                    parseMediaItem(items.optJSONObject(index) ?: continue)?.let(::add)
                }
            }
        }
    }

    override suspend fun getHomeArtworkItems(
        session: MediaServerSession,
        limit: Int,
    ): Result<List<MediaServerMediaItem>> {
        // Home artwork is capped at 64 items in random order.
        val parameters = linkedMapOf(
            "Recursive" to "true",
            "IncludeItemTypes" to "Movie,Series",
            "Limit" to limit.coerceIn(1, 64).toString(),
            "SortBy" to "Random",
            "EnableTotalRecordCount" to "false"
        )
        // The result is trimmed to the same clamp as the request: a limit of 100 asks for 64 and
        // keeps at most 64, and a limit of 0 keeps one.
        return getSpecialItems(session, parameters, "load Home artwork")
            .map { items -> items.take(limit.coerceIn(1, 64)) }
    }

    override suspend fun getRecentlyAdded(
        session: MediaServerSession,
        limit: Int,
    ): Result<List<MediaServerMediaItem>> = loadRecentlyAdded(session, limit)

    override suspend fun getNextUp(
        session: MediaServerSession,
        limit: Int,
    ): Result<List<MediaServerMediaItem>> = loadNextUp(session, limit)

    /**
     * Lists a series' seasons from the Shows/{seriesId}/Seasons endpoint. The user goes in the
     * UserId query parameter, not in the path.
     */
    override suspend fun getSeasons(
        session: MediaServerSession,
        seriesId: String,
    ): Result<List<MediaServerSeason>> = withContext(Dispatchers.IO) {
        runCatching {
            requireEmbySession(session)
            val url = buildApiUrl(
                session.serverUrl,
                listOf("Shows", seriesId, "Seasons"),
                mapOf(
                    "UserId" to session.userId,
                    "Fields" to "PrimaryImageAspectRatio"
                )
            )
            val (code, raw) = executeAuthenticatedGet(session, url)
            if (code != HttpURLConnection.HTTP_OK) {
                throw Exception(embyHttpMessage("load seasons", code))
            }
            // Non-200 statuses have already thrown by this point, so only a successful body is
            // parsed; see parseSeasonsResponse for ordering and the default index numbers.
            parseSeasonsResponse(raw)
        }
    }

    override suspend fun getEpisodes(
        session: MediaServerSession,
        seriesId: String,
        seasonId: String,
    ): Result<List<MediaServerEpisode>> = loadEpisodes(session, seriesId, seasonId)

    override suspend fun getContinueWatching(
        session: MediaServerSession,
        limit: Int,
    ): Result<List<MediaServerResumeItem>> = loadContinueWatching(session, limit)

    /**
     * Runs a free-text search over movies and series with a fixed limit of 24. Its fields leave
     * out People, and it does not set EnableUserData the way getSpecialItems does.
     */
    override suspend fun search(
        session: MediaServerSession,
        query: String,
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            requireEmbySession(session)
            val url = buildApiUrl(
                session.serverUrl,
                listOf("Users", session.userId, "Items"),
                mapOf(
                    "Recursive" to "true",
                    "SearchTerm" to query,
                    "IncludeItemTypes" to "Movie,Series",
                    "Limit" to "24",
                    "Fields" to "Overview,Genres"
                )
            )
            val (code, raw) = executeAuthenticatedGet(session, url)
            if (code != HttpURLConnection.HTTP_OK) {
                throw Exception(embyHttpMessage("search", code))
            }
            val items = JSONObject(raw).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    parseMediaItem(items.optJSONObject(index) ?: continue)?.let(::add)
                }
            }
        }
    }

    /**
     * Returns null for non-Emby sessions, for blank item ids and whenever the URL can't be built.
     * Otherwise it returns Items/{itemId}/Images/{imageType} under apiBase.
     */
    override fun buildImageUrl(
        session: MediaServerSession,
        itemId: String,
        imageType: String,
        imageTag: String?,
        maxWidth: Int,
        quality: Int,
    ): String? = when (session.provider) {
        MediaServerProviderType.EMBY -> {
            if (itemId.isBlank()) {
                null
            } else {
                // A server URL that doesn't parse makes toHttpUrlOrNull return null, which
                // short-circuits the chain to null; normaliseServerUrl throwing is caught below
                // and also gives null.
                try {
                    "${apiBase(session.serverUrl)}".toHttpUrlOrNull()
                        ?.newBuilder()
                        ?.addPathSegment("Items")
                        ?.addPathSegment(itemId)
                        ?.addPathSegment("Images")
                        ?.addPathSegment(imageType)
                        ?.apply {
                            // The Tag parameter is added only when there is a tag; without one the
                            // URL still names the item and image type.
                            if (!imageTag.isNullOrBlank()) {
                                addQueryParameter("Tag", imageTag)
                            }
                            // Widths below 1 are raised to 1 and quality is clamped to 0..100, so
                            // a maxWidth of 0 and a quality of 150 are sent as 1 and 100.
                            addQueryParameter("MaxWidth", maxWidth.coerceAtLeast(1).toString())
                            addQueryParameter("Quality", quality.coerceIn(0, 100).toString())
                            // The token goes in the api_key query parameter, so the URL works
                            // without the authentication headers.
                            addQueryParameter("api_key", session.accessToken)
                        }
                        ?.build()
                        ?.toString()
                } catch (error: CancellationException) {
                    // Cancellation is rethrown; any other Throwable, including the
                    // IllegalArgumentException from normaliseServerUrl, gives null.
                    throw error
                } catch (error: Throwable) {
                    null
                }
            }
        }
        else -> null
    }

    /**
     * Negotiates playback through Items/{itemId}/PlaybackInfo, then picks a media source and
     * checks its video against device support when advanced video is required. The result is an
     * authenticated HLS URL, a static stream URL, or the source's own direct path, together with
     * the play session id and the media source id.
     */
    override suspend fun resolvePlaybackSource(
        session: MediaServerSession,
        itemId: String,
        requestedPlaySessionId: String,
    ): Result<MediaServerPlaybackSource> = withContext(Dispatchers.IO) {
        runCatching {
            requireEmbySession(session)

            // Both the capability flags and the device profile JSON come from
            // BelvaLinDevicePlaybackCapabilities, and the profile is sent inside the POST body.
            val capabilities = BelvaLinDevicePlaybackCapabilities.get()
            val profile = JSONObject(BelvaLinDevicePlaybackCapabilities.playbackDeviceProfileJson())
            val body = JSONObject()
                .put("UserId", session.userId)
                .put("IsPlayback", true)
                .put("AutoOpenLiveStream", true)
                .put("DeviceProfile", profile)
                .toString()
            // Direct play and direct stream are both switched on or off by supportsAnyDirectPlay.
            // Transcoding is enabled unless server stream negotiation is disabled.
            val url = buildApiUrl(
                session.serverUrl,
                listOf("Items", itemId, "PlaybackInfo"),
                mapOf(
                    "UserId" to session.userId,
                    "EnableDirectPlay" to capabilities.supportsAnyDirectPlay.toString(),
                    "EnableDirectStream" to capabilities.supportsAnyDirectPlay.toString(),
                    "EnableTranscoding" to (!capabilities.disableServerStreamNegotiation).toString(),
                    "AutoOpenLiveStream" to "true"
                )
            )
            val request = authenticatedRequestBuilder(session, url.toString())
                .post(body.toRequestBody(jsonMediaType))
                .build()
            client.newCall(request).execute().use { response ->
                if (response.code !in 200..299) {
                    throw Exception(embyHttpMessage("prepare playback", response.code))
                }

                // The whole body is read while the response is still open inside use, before any
                // parsing.
                val raw = response.body.string()
                val envelope = JSONObject(raw)
                val playSessionId = cleanString(envelope.optString("PlaySessionId"))
                val mediaSources = envelope.optJSONArray("MediaSources") ?: JSONArray()
                // Prefers the source whose Id matches itemId after both go through
                // EmbyId.normaliseForLookup, then falls back to the first source. An empty
                // MediaSources array throws.
                val selectedSource = (0 until mediaSources.length())
                    .mapNotNull { index -> mediaSources.optJSONObject(index) }
                    .firstOrNull { source ->
                        cleanString(source.optString("Id"))
                            ?.let(EmbyId::normaliseForLookup) == EmbyId.normaliseForLookup(itemId)
                    }
                    ?: mediaSources.optJSONObject(0)
                    ?: throw Exception("Emby did not return a playable media source for this title.")
                // When advanced video is required, a source the server marks IsRemote is refused
                // before any URL is built from it.
                if (capabilities.requireAdvancedVideo && selectedSource.optBoolean("IsRemote", false)) {
                    throw Exception("Emby selected a remote media source. BelvaLin will not follow remote replacement URLs because they can omit the required playback token and cannot be accepted as a verified HDR/Dolby Vision source on this build.")
                }
                // embyVideoDecision returns null when neither the source nor its first video
                // stream names a codec; that null is handled as missing metadata below.
                val embyVideoDecision = embyVideoDecision(selectedSource)
                if (capabilities.requireAdvancedVideo) {
                    when (embyVideoDecision?.kind) {
                        // Only SUPPORTED lets playback go ahead when advanced video is required;
                        // UNSUPPORTED and INCOMPLETE are both refused.
                        BelvaLinDevicePlaybackCapabilities.VideoDecision.Kind.SUPPORTED -> Unit
                        BelvaLinDevicePlaybackCapabilities.VideoDecision.Kind.UNSUPPORTED,
                        BelvaLinDevicePlaybackCapabilities.VideoDecision.Kind.INCOMPLETE ->
                            throw Exception("This Android TV device does not advertise confirmed HDR or Dolby Vision decoding for the video stream, so BelvaLin will not start a tone-mapped SDR copy offered by Emby.")
                        null -> throw Exception("Emby did not return video stream metadata. BelvaLin cannot safely accept a forced HDR or Dolby Vision request without confirmed stream support.")
                    }
                }
                // The source's own Id is reported as the media source id, falling back to itemId
                // when it is blank.
                val sourceId = cleanString(selectedSource.optString("Id")) ?: itemId
                // This flag, decided from the capabilities and the chosen source, makes both
                // branches below use the source's own URL or path instead of falling back to a
                // server-built stream.
                val forbidEmbyFallback = BelvaLinDevicePlaybackCapabilities.forbidEmbyServerFallback(
                    capabilities,
                    selectedSource,
                )

                val transcodingUrl = cleanString(selectedSource.optString("TranscodingUrl"))
                // A TranscodingUrl sends control down this branch, which always returns; without
                // one, control drops to the direct-play handling further down.
                if (transcodingUrl != null) {
                    // The playback mode comes from the envelope's
                    // BelvaLinPlaybackMode hint.
                    val explicitMode = envelope.optBoolean("BelvaLinPlaybackModeExplicit", false)
                    val planMode = cleanString(envelope.optString("BelvaLinPlaybackMode"))
                    val mode = when (planMode) {
                        "hls" -> MediaServerPlaybackMode.HLS
                        "directPlay" -> MediaServerPlaybackMode.DIRECT_PLAY
                        // Without a recognised mode the source is treated as a
                        // transcode; an explicit but unrecognised mode is
                        // rejected below.
                        else -> MediaServerPlaybackMode.TRANSCODE
                    }
                    // The refusal happens only when the explicit flag is set, the mode text is
                    // missing or blank, and fallback isn't forbidden. A non-blank value that isn't
                    // "hls" or "directPlay" falls through to TRANSCODE without an error.
                    if (explicitMode && planMode == null && !forbidEmbyFallback) {
                        throw Exception("Emby returned an explicit but unrecognised playback-mode instruction, so BelvaLin refused to start playback.")
                    }
                    // An HLS URL is produced only in HLS mode, either because fallback is
                    // forbidden or because canAdoptHls accepts the transcoding URL;
                    // authenticatedPlaybackUrl then adds the token when needed.
                    val hlsUrl = when {
                        mode != MediaServerPlaybackMode.HLS -> null
                        forbidEmbyFallback -> authenticatedPlaybackUrl(session, transcodingUrl)
                        BelvaLinDevicePlaybackCapabilities.canAdoptHls(capabilities, selectedSource, transcodingUrl) -> authenticatedPlaybackUrl(session, transcodingUrl)
                        else -> null
                    }
                    // Without an HLS URL, the TRANSCODE and DIRECT_PLAY modes both end up on the
                    // static Videos stream URL, reported as direct play. The server's
                    // PlaySessionId wins over the requested one.
                    return@runCatching (hlsUrl ?: buildEmbyStaticStreamUrl(session, itemId, sourceId, playSessionId, cleanString(selectedSource.optString("Container")))).let { url ->
                        MediaServerPlaybackSource(
                            url = url,
                            playMethod = (if (hlsUrl != null) MediaServerPlaybackMode.HLS else MediaServerPlaybackMode.DIRECT_PLAY).playMethod,
                            playSessionId = playSessionId ?: requestedPlaySessionId,
                            mediaSourceId = sourceId,
                        )
                    }
                }

                // A missing Protocol counts as http, and values are compared in lowercase, so
                // "HTTPS" matches "https".
                val protocol = cleanString(selectedSource.optString("Protocol"))?.lowercase(Locale.ROOT) ?: "http"
                val directSourcePath = cleanString(selectedSource.optString("Path"))
                // For http sources, a Path gets the token through authenticatedPlaybackUrl, and
                // the static stream URL is used otherwise. For file sources the raw path is used
                // as is. Other protocols, or a missing path where one is required, end in the
                // exception.
                val directUrl = when {
                    // With server fallback forbidden, only the source's own
                    // path is used.
                    forbidEmbyFallback -> directSourcePath
                    protocol == "http" || protocol == "https" ->
                        directSourcePath?.let { authenticatedPlaybackUrl(session, it) }
                            ?: buildEmbyStaticStreamUrl(session, itemId, sourceId, playSessionId, cleanString(selectedSource.optString("Container")))
                    protocol == "file" -> directSourcePath
                    else -> null
                } ?: throw Exception("Emby did not provide a compatible local direct-play path for this title.")

                // Results from this branch are always reported as direct play.
                MediaServerPlaybackSource(
                    url = directUrl,
                    playMethod = MediaServerPlaybackMode.DIRECT_PLAY.playMethod,
                    playSessionId = playSessionId ?: requestedPlaySessionId,
                    mediaSourceId = sourceId,
                )
            }
        }
    }

    /**
     * Builds the static Videos/{itemId}/stream URL with itemId also used as MediaSourceId. Unlike
     * buildImageUrl, this throws for a non-Emby session or an unparseable server URL.
     */
    override fun buildDirectStreamUrl(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String,
    ): String {
        requireEmbySession(session)
        val base = apiBase(session.serverUrl).toHttpUrlOrNull()
            ?: throw IllegalArgumentException("The Emby server URL is not valid.")
        return base.newBuilder()
            .addPathSegment("Videos")
            .addPathSegment(itemId)
            .addPathSegment("stream")
            .addQueryParameter("static", "true")
            .addQueryParameter("api_key", session.accessToken)
            .addQueryParameter("DeviceId", session.deviceId)
            .addQueryParameter("MediaSourceId", itemId)
            .addQueryParameter("PlaySessionId", playSessionId)
            .build()
            .toString()
    }

    /**
     * Reports playback as started and not paused. The request is queued and the method returns at
     * once.
     */
    override fun reportPlaybackStart(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
    ) {
        val body = commonPlaybackBody(item, playSessionId, positionMs)
            .put("IsPaused", false)
            .put("IsMuted", false)
        postPlaybackAsync(session, "Sessions/Playing", body)
    }

    /**
     * Progress reports reuse the common body with the current paused state, tagged as a TimeUpdate
     * event.
     */
    override fun reportPlaybackProgress(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        paused: Boolean,
    ) {
        val body = commonPlaybackBody(item, playSessionId, positionMs)
            .put("IsPaused", paused)
            .put("IsMuted", false)
            .put("EventName", "TimeUpdate")
        postPlaybackAsync(session, "Sessions/Playing/Progress", body)
    }

    /**
     * The stopped report builds its own smaller body with no PlayMethod, CanSeek or RepeatMode,
     * and adds the Failed flag.
     */
    override fun reportPlaybackStopped(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        failed: Boolean,
    ) {
        val body = JSONObject()
            .put("ItemId", item.id)
            .put("MediaSourceId", item.mediaSourceId ?: item.id)
            .put("PositionTicks", millisecondsToTicks(positionMs))
            .put("PlaySessionId", playSessionId)
            .put("Failed", failed)
        postPlaybackAsync(session, "Sessions/Playing/Stopped", body)
    }

    /**
     * Fields shared by the start and progress reports. MediaSourceId falls back to the item id
     * when the item carries none.
     */
    private fun commonPlaybackBody(
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
    ): JSONObject = JSONObject()
        .put("ItemId", item.id)
        .put("MediaSourceId", item.mediaSourceId ?: item.id)
        .put("CanSeek", true)
        .put("PositionTicks", millisecondsToTicks(positionMs))
        .put("PlayMethod", item.playMethod)
        .put("PlaySessionId", playSessionId)
        .put("RepeatMode", "RepeatNone")

    /**
     * Sends a report without waiting for it. Sessions from other providers are ignored silently,
     * and errors both while building the request and from the network are swallowed.
     */
    private fun postPlaybackAsync(
        session: MediaServerSession,
        path: String,
        body: JSONObject,
    ) {
        if (session.provider != MediaServerProviderType.EMBY) return
        try {
            val request = authenticatedRequestBuilder(session, "${apiBase(session.serverUrl)}/$path")
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()
            // enqueue runs the call on OkHttp's dispatcher threads, so reporting never blocks the
            // player thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = Unit

                override fun onResponse(call: Call, response: Response) {
                    // The response is closed without being read, which releases its connection;
                    // leaving it open would leak that connection.
                    response.close()
                }
            })
        } catch (error: Exception) {
            // Reporting failures are ignored so playback is never interrupted.
        }
    }

    /**
     * Returns null when Id or Name is missing, or when Type is anything other than movie, series,
     * episode, video or musicvideo (compared in lowercase). Episodes, videos and music videos all
     * map to VIDEO.
     */
    internal fun parseMediaItem(item: JSONObject): MediaServerMediaItem? {
        val id = cleanString(item.optString("Id")) ?: return null
        val title = cleanString(item.optString("Name")) ?: return null
        val kind = when (cleanString(item.optString("Type"))?.lowercase(Locale.ROOT)) {
            "movie" -> MediaServerMediaKind.MOVIE
            "series" -> MediaServerMediaKind.SERIES
            "episode", "video", "musicvideo" -> MediaServerMediaKind.VIDEO
            else -> return null
        }
        val imageTags = item.optJSONObject("ImageTags")
        val primaryTag = cleanString(imageTags?.optString("Primary"))
        val backdropTags = item.optJSONArray("BackdropImageTags")
        // Only the first backdrop tag is kept, and an empty array gives null.
        val backdropTag = if (backdropTags != null && backdropTags.length() > 0) {
            cleanString(backdropTags.optString(0))
        } else {
            null
        }
        // When UserData is absent, played and favourite default to false and the playback position
        // to 0.
        val userData = item.optJSONObject("UserData")
        return MediaServerMediaItem(
            id = id,
            name = title,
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
            genres = parseStringArray(item.optJSONArray("Genres")),
            seriesName = nullableString(item, "SeriesName"),
            seasonNumber = readPositiveInt(item, "ParentIndexNumber"),
            episodeNumber = readPositiveInt(item, "IndexNumber"),
        )
    }

    /**
     * Seasons without an Id or Name are skipped. The result is sorted by indexNumber, and items
     * with equal numbers keep the server's order.
     */
    internal fun parseSeasonsResponse(body: String): List<MediaServerSeason> {
        val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val id = cleanString(item.optString("Id")) ?: continue
                val name = cleanString(item.optString("Name")) ?: continue
                // A missing IndexNumber defaults to the item's 1-based position in the raw array,
                // skipped entries included: the third entry with no number gets 3.
                add(
                    MediaServerSeason(
                        id = id,
                        name = name,
                        indexNumber = item.optInt("IndexNumber", index + 1),
                        primaryImageTag = cleanString(item.optJSONObject("ImageTags")?.optString("Primary")),
                    )
                )
            }
        }.sortedBy { it.indexNumber }
    }

    /**
     * Episodes are parsed with the same skipping and sorting rules as seasons.
     */
    internal fun parseEpisodesResponse(body: String): List<MediaServerEpisode> {
        val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val id = cleanString(item.optString("Id")) ?: continue
                val title = cleanString(item.optString("Name")) ?: continue
                val imageTags = item.optJSONObject("ImageTags")
                val userData = item.optJSONObject("UserData")
                // A missing ParentIndexNumber gives season 0. The episode's own Primary tag is
                // preferred, with the series' primary tag used otherwise.
                add(
                    MediaServerEpisode(
                        id = id,
                        name = title,
                        indexNumber = item.optInt("IndexNumber", index + 1),
                        seasonNumber = item.optInt("ParentIndexNumber", 0),
                        overview = nullableString(item, "Overview"),
                        runTimeTicks = readPositiveLong(item, "RunTimeTicks"),
                        primaryImageTag = cleanString(imageTags?.optString("Primary"))
                            ?: cleanString(item.optString("SeriesPrimaryImageTag")),
                        played = userData?.optBoolean("Played", false) ?: false,
                        playbackPositionTicks = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L,
                    )
                )
            }
        }.sortedBy { it.indexNumber }
    }

    /**
     * Parses resume items less strictly than parseMediaItem: any Type is accepted, with "Video"
     * when it is blank, and the image type is always Primary.
     */
    internal fun parseResumeItem(item: JSONObject): MediaServerResumeItem? {
        val id = cleanString(item.optString("Id")) ?: return null
        val title = cleanString(item.optString("Name")) ?: return null
        val type = cleanString(item.optString("Type")) ?: "Video"
        val imageTags = item.optJSONObject("ImageTags")
        val primaryTag = cleanString(imageTags?.optString("Primary"))
        val backdropTags = item.optJSONArray("BackdropImageTags")
        val backdropTag = if (backdropTags != null && backdropTags.length() > 0) {
            cleanString(backdropTags.optString(0))
        } else {
            null
        }
        val userData = item.optJSONObject("UserData")
        return MediaServerResumeItem(
            id = id,
            name = title,
            type = type,
            seriesId = cleanString(item.optString("SeriesId")),
            seriesName = cleanString(item.optString("SeriesName")),
            seasonNumber = readPositiveInt(item, "ParentIndexNumber"),
            episodeNumber = readPositiveInt(item, "IndexNumber"),
            imageType = "Primary",
            imageTag = primaryTag,
            backdropImageTag = backdropTag,
            playbackPositionTicks = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L,
            runTimeTicks = readPositiveLong(item, "RunTimeTicks"),
        )
    }

    /**
     * After trimming, lowercasing and removing spaces, underscores and hyphens, "Box Sets" becomes
     * "boxsets" and matches. A library with no collection type at all counts only when it is named
     * Collections, ignoring case.
     */
    internal fun isCollectionVirtualLibrary(
        collectionType: String?,
        libraryName: String,
    ): Boolean {
        val normalisedCollectionType = collectionType
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.replace(" ", "")
            ?.replace("_", "")
            ?.replace("-", "")
        return normalisedCollectionType in setOf(
            "boxsets",
            "boxset",
            "collections",
            "collection",
        ) || (normalisedCollectionType.isNullOrBlank() && libraryName.equals("Collections", ignoreCase = true))
    }

    /**
     * Uses the same normalisation as isCollectionVirtualLibrary, so "TV_Shows" and "tv-shows" both
     * become "tvshows".
     */
    internal fun mapLibraryType(collectionType: String?, libraryName: String): MediaServerLibraryType =
        when (
            collectionType
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.replace(" ", "")
                ?.replace("_", "")
                ?.replace("-", "")
        ) {
            "movies", "movie" -> MediaServerLibraryType.MOVIES
            "tvshows", "shows", "tvshow" -> MediaServerLibraryType.TV_SHOWS
            "musicvideos", "musicvideo" -> MediaServerLibraryType.MUSIC_VIDEOS
            "homevideos", "homevideosandphotos", "homevideo", "photosandvideos" ->
                MediaServerLibraryType.HOME_VIDEOS
            "mixed" -> MediaServerLibraryType.MIXED
            else -> when {
                // The library name is consulted only when the collection type is missing or
                // unrecognised. "Movies" must match exactly, ignoring case, while any name
                // containing "TV Shows", such as "Kids TV Shows", counts as TV.
                libraryName.equals("Movies", ignoreCase = true) -> MediaServerLibraryType.MOVIES
                libraryName.equals("Shows", ignoreCase = true) ||
                    libraryName.contains("TV Shows", ignoreCase = true) -> MediaServerLibraryType.TV_SHOWS
                else -> MediaServerLibraryType.OTHER
            }
        }

    /**
     * Blank entries and entries whose text is "null" are dropped, so a null array and an array of
     * blanks both give an empty list.
     */
    private fun parseStringArray(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                cleanString(array.optString(index))?.let(::add)
            }
        }
    }

    /**
     * A missing or null key gives null, and so does a value of zero or less; a value optLong can't
     * read as a number falls back to 0 and also gives null.
     */
    private fun readPositiveLong(json: JSONObject, key: String): Long? =
        if (json.has(key) && !json.isNull(key)) {
            json.optLong(key, 0L).takeIf { it > 0L }
        } else {
            null
        }

    private fun readPositiveInt(json: JSONObject, key: String): Int? =
        if (json.has(key) && !json.isNull(key)) {
            json.optInt(key, 0).takeIf { it > 0 }
        } else {
            null
        }

    /**
     * optDouble returns NaN for unreadable values, and those are mapped to null.
     */
    private fun readDouble(json: JSONObject, key: String): Double? =
        if (json.has(key) && !json.isNull(key)) {
            json.optDouble(key).takeIf { !it.isNaN() }
        } else {
            null
        }

    private fun nullableString(json: JSONObject, key: String): String? =
        if (json.has(key) && !json.isNull(key)) cleanString(json.optString(key)) else null

    /**
     * Trims the value and treats blank text, or the literal text "null" in any case, as absent;
     * org.json's optString returns "null" for a JSON null value.
     */
    internal fun cleanString(value: String?): String? =
        value?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

    /**
     * Only null and blank values are skipped; in embyVideoDecision both inputs have already passed
     * through cleanString.
     */
    internal fun firstNonBlank(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() }

    /**
     * Converts milliseconds to the 100-nanosecond ticks the report bodies carry: 1,500 ms becomes
     * 15,000,000 ticks, and negative positions are sent as 0.
     */
    private fun millisecondsToTicks(positionMs: Long): Long = positionMs.coerceAtLeast(0L) * 10_000L

    /**
     * Builds Videos/{itemId}/stream{extension} with static=true, and puts the token in api_key so
     * the player needs no headers.
     */
    internal fun buildEmbyStaticStreamUrl(
        session: MediaServerSession,
        itemId: String,
        mediaSourceId: String?,
        playSessionId: String?,
        container: String?,
    ): String {
        val base = apiBase(session.serverUrl).toHttpUrlOrNull()
            ?: throw IllegalArgumentException("The Emby server URL is not valid.")
        // "matroska" maps to .mkv and "mpegts" to .ts, and a null or blank container adds no
        // extension. Other values are appended as given, without trimming or lowercasing, so "mp4"
        // gives stream.mp4.
        val extension = when (container?.trim()?.lowercase(Locale.ROOT)) {
            "matroska" -> ".mkv"
            "mpegts" -> ".ts"
            null, "" -> ""
            else -> ".$container"
        }
        return base.newBuilder()
            .addPathSegment("Videos")
            .addPathSegment(itemId)
            .addPathSegment("stream$extension")
            .addQueryParameter("static", "true")
            .addQueryParameter("MediaSourceId", mediaSourceId)
            .addQueryParameter("PlaySessionId", playSessionId)
            .addQueryParameter("DeviceId", session.deviceId)
            .addQueryParameter("api_key", session.accessToken)
            .build()
            .toString()
    }

    /**
     * Absolute URLs are kept as they are. "/emby/…" paths are joined to the bare server URL, other
     * leading-slash paths are joined to apiBase, and bare relative paths are joined to apiBase
     * with a slash in between.
     */
    internal fun authenticatedPlaybackUrl(session: MediaServerSession, pathOrUrl: String): String {
        val normalised = if (pathOrUrl.startsWith("http://", ignoreCase = true) || pathOrUrl.startsWith("https://", ignoreCase = true)) {
            pathOrUrl
        } else {
            val serverBase = normaliseServerUrl(session.serverUrl)
            val embyBase = apiBase(session.serverUrl)
            when {
                pathOrUrl.startsWith("/emby/", ignoreCase = true) -> "$serverBase$pathOrUrl"
                pathOrUrl.startsWith("/") -> "$embyBase$pathOrUrl"
                else -> "$embyBase/$pathOrUrl"
            }
        }
        val url = normalised.toHttpUrlOrNull() ?: throw IllegalArgumentException("Emby returned an invalid playback URL.")
        // The token is added only when api_key is absent and the URL's host matches the session
        // server's host, so a URL on another host gets no token.
        if (url.queryParameter("api_key") != null || url.host != normaliseServerUrl(session.serverUrl).toHttpUrlOrNull()?.host) return url.toString()
        return url.newBuilder().addQueryParameter("api_key", session.accessToken).build().toString()
    }

    /**
     * Checks the address with the unauthenticated System/Info/Public endpoint. It blocks on the
     * caller's thread and throws when the status isn't successful or the body is blank.
     */
    internal fun checkServer(serverUrl: String) {
        val request = Request.Builder()
            .url("${apiBase(serverUrl)}/System/Info/Public")
            .header("Accept", "application/json")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("BelvaLin could not connect to an Emby server at that address.")
            }
            val raw = response.body.string()
            if (raw.isBlank()) {
                throw Exception("The Emby server returned an empty response.")
            }
            // Parsing the body as a JSON object rejects servers that answer with something other
            // than JSON; the parsed object itself is not used.
            JSONObject(raw)
        }
    }

    /**
     * Sends the token both in X-Emby-Token and inside X-Emby-Authorization. The caller still picks
     * the HTTP method.
     */
    internal fun authenticatedRequestBuilder(
        session: MediaServerSession,
        url: String,
    ): Request.Builder = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .header("X-Emby-Token", session.accessToken)
        .header(
            "X-Emby-Authorization",
            buildAuthorizationHeader(
                deviceId = session.deviceId,
                userId = session.userId,
                accessToken = session.accessToken,
            ),
        )

    /**
     * This is a blocking GET; callers run it inside withContext(Dispatchers.IO). The body is read
     * whatever the status, and use closes the response when the method returns.
     */
    internal fun executeAuthenticatedGet(
        session: MediaServerSession,
        url: HttpUrl,
    ): EmbyHttpResult {
        val request = authenticatedRequestBuilder(session, url.toString())
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            return EmbyHttpResult(
                code = response.code,
                body = response.body.string(),
            )
        }
    }

    /**
     * Each segment is added through addPathSegment, so ids and names are percent-encoded as single
     * path segments; the query parameters are appended in the map's own order.
     */
    internal fun buildApiUrl(
        serverUrl: String,
        pathSegments: List<String>,
        queryParameters: Map<String, String> = emptyMap(),
    ): HttpUrl {
        val base = "${apiBase(serverUrl)}".toHttpUrlOrNull()
            ?: throw IllegalArgumentException("The Emby server URL is not valid.")
        return base.newBuilder().apply {
            pathSegments.forEach(::addPathSegment)
            queryParameters.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
    }

    internal fun apiBase(serverUrl: String): String =
        "${normaliseServerUrl(serverUrl)}/emby"

    internal fun normaliseServerUrl(serverUrl: String): String {
        var normalised = serverUrl.trim().trimEnd('/')
        if (!normalised.startsWith("http://", ignoreCase = true) &&
            !normalised.startsWith("https://", ignoreCase = true)
        ) {
            normalised = "http://$normalised"
        }
        // Stripping "/emby" here stops apiBase from doubling it into "/emby/emby" when users type
        // the API path themselves.
        if (normalised.endsWith("/emby", ignoreCase = true)) {
            normalised = normalised.dropLast(5).trimEnd('/')
        }
        if (normalised.toHttpUrlOrNull() == null) {
            throw IllegalArgumentException("The Emby server URL is not valid.")
        }
        return normalised
    }

    /**
     * Produces a header of the form Emby UserId="…", Client="…", Device="…", DeviceId="…",
     * Version="…", Token="…". UserId and Token appear only when they are non-blank.
     */
    internal fun buildAuthorizationHeader(
        deviceId: String,
        userId: String?,
        accessToken: String?,
    ): String {
        val fields = mutableListOf(
            "Client=\"$CLIENT_NAME\"",
            "Device=\"$DEVICE_NAME\"",
            "DeviceId=\"$deviceId\"",
            "Version=\"$CLIENT_VERSION\"",
        )
        // UserId is inserted at the front of the list, and Token is appended at the end.
        if (!userId.isNullOrBlank()) {
            fields.add(0, "UserId=\"$userId\"")
        }
        if (!accessToken.isNullOrBlank()) {
            fields += "Token=\"$accessToken\""
        }
        return "Emby ${fields.joinToString(", ")}"
    }

    /**
     * Throws IllegalArgumentException through require; the callers that run inside runCatching
     * turn it into a failed Result.
     */
    internal fun requireEmbySession(session: MediaServerSession) {
        require(session.provider == MediaServerProviderType.EMBY) { "This session is not an Emby session." }
    }

    /**
     * Turns common status codes into user-facing messages containing the operation text. 408, 425,
     * 429 and the 5xx gateway codes are all described as temporary, and other codes show their
     * number.
     */
    internal fun embyHttpMessage(operation: String, responseCode: Int): String = when (responseCode) {
        401 -> "The saved Emby session is no longer authorised."
        403 -> "The saved Emby session is valid, but this user is not permitted to $operation."
        404 -> "Emby could not $operation because the requested endpoint was not found."
        408, 425, 429, 500, 502, 503, 504 -> "Emby is temporarily unavailable while trying to $operation. Please try again."
        else -> "Emby could not $operation (HTTP $responseCode)."
    }

    /**
     * Finds the first stream whose Type is Video. The codec is taken from the source's VideoCodec
     * first and then from that stream, and null is returned when neither names one.
     */
    internal fun embyVideoDecision(source: JSONObject): BelvaLinDevicePlaybackCapabilities.VideoDecision? {
        val streams = source.optJSONArray("MediaStreams")
        val videoStream = if (streams == null) null else (0 until streams.length()).firstNotNullOfOrNull { index ->
            streams.optJSONObject(index)?.takeIf { it.optString("Type").equals("Video", ignoreCase = true) }
        }
        val codec = firstNonBlank(
            cleanString(source.optString("VideoCodec")),
            cleanString(videoStream?.optString("Codec")),
        ) ?: return null
        // Width, height and bit depth come from the video stream and must be positive.
        // RealFrameRate is preferred over AverageFrameRate, and all of these are null when no
        // video stream exists.
        return BelvaLinDevicePlaybackCapabilities.evaluateVideo(
            codec = codec,
            width = videoStream?.let { readPositiveInt(it, "Width") },
            height = videoStream?.let { readPositiveInt(it, "Height") },
            frameRate = videoStream?.let { readDouble(it, "RealFrameRate") ?: readDouble(it, "AverageFrameRate") },
            bitDepth = videoStream?.let { readPositiveInt(it, "BitDepth") },
        )
    }
}

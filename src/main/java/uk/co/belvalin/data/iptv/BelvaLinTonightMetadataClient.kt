/*
 * Fetches "tonight" metadata (runtime, genres, year and a first episode) for one discovery item
 * from either an Xtream-style IPTV API or a Plex or Emby-style media server, and keeps the results
 * in a small in-memory cache. load checks the cache, then picks a fetcher by matching the entry's
 * source key against the session it was given, and stores whatever comes back, including null from
 * failed or inapplicable lookups. Each fetcher builds OkHttp requests and hands them to get, which
 * runs the call asynchronously, caps the body at 2 MiB and parses it as a JSON object. Small JSON
 * extension helpers normalise loose text, years, genres and runtimes.
 */
package uk.co.belvalin.data.iptv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object BelvaLinTonightMetadataClient {
    /**
     * A cache entry holds the store time in milliseconds and the result, where null records a
     * lookup that failed or matched no branch.
     */
    private data class Cached(val at: Long, val value: BelvaLinTonightMetadata?)

    /**
     * The 8 second call timeout bounds the whole exchange; redirects and connection retries are
     * disabled, so any of those cases surfaces as a failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * Insertion-ordered, so the first key is always the least recently stored one; every read and
     * write is wrapped in synchronized(cache).
     */
    private val cache = LinkedHashMap<String, Cached>()

    suspend fun load(
        item: BelvaLinDiscoveryItem,
        iptv: XtreamSession?,
        server: MediaServerSession?
    ): BelvaLinTonightMetadata? {
        val entry = item.pick.candidate.entry
        val key = entry.key
        /**
         * Only the lookup runs under the lock, so two concurrent loads for the same key can both
         * fetch, and the later store wins.
         */
        synchronized(cache) { cache[key] }?.let { cached ->
            // Failed lookups are retried sooner than successful ones.
            val ttl = if (cached.value == null) 60_000L else 300_000L
            // The 0..ttl range also rejects negative ages, so a clock moved backwards forces a
            // refetch. Example: stored at 1_000_000 and now 1_250_000 gives an age of 250_000,
            // still fresh for a result but stale for a null.
            if (System.currentTimeMillis() - cached.at in 0..ttl) return cached.value
        }
        val result = try {
            // Branches are tried in order: IPTV movie, IPTV series, then server series; each also
            // requires the entry to come from that same session, otherwise the result is null.
            when {
                item.movie != null &&
                    iptv != null &&
                    entry.sourceKey == belvaLinWatchlistSource(iptv) -> iptvMovie(iptv, item.movie)
                item.series != null &&
                    iptv != null &&
                    entry.sourceKey == belvaLinWatchlistSource(iptv) -> iptvEpisode(iptv, item.series)
                item.server?.kind == MediaServerMediaKind.SERIES &&
                    server != null &&
                    entry.sourceKey == belvaLinWatchlistSource(server) -> serverEpisode(server, item.server)
                else -> null
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops and nothing is written to the cache.
            throw error
        } catch (error: Exception) {
            // HTTP errors, the size check in get and JSON parse errors all end up here, and the
            // resulting null is cached for 60 seconds.
            null
        }
        synchronized(cache) {
            // Removing first moves the key to the end of the insertion order; a plain put on an
            // existing key would keep its old, older-looking position.
            cache.remove(key)
            cache[key] = Cached(System.currentTimeMillis(), result)
            // Evicts the oldest stored entries until at most 128 remain.
            while (cache.size > 128) cache.remove(cache.keys.first())
        }
        return result
    }

    private suspend fun iptvMovie(
        session: XtreamSession,
        movie: XtreamMovie
    ): BelvaLinTonightMetadata {
        val request = Request.Builder()
            .url(
                XtreamApiTransport.buildApiUrl(
                    serverUrl = session.serverUrl,
                    username = session.username,
                    password = session.password,
                    action = "get_vod_info",
                    parameters = mapOf("vod_id" to movie.id)
                )
            )
            .build()
        val body = get(request)
        // A missing "info" object becomes an empty one, so each field reads as null instead of
        // throwing.
        val info = body.optJSONObject("info") ?: JSONObject()
        return BelvaLinTonightMetadata(
            durationMs = info.runtime(),
            genres = info.opt("genre").genres(),
            year = info.year("releasedate", "release_date")
        )
    }

    private suspend fun iptvEpisode(
        session: XtreamSession,
        series: XtreamSeries
    ): BelvaLinTonightMetadata? {
        val request = Request.Builder()
            .url(
                XtreamApiTransport.buildApiUrl(
                    serverUrl = session.serverUrl,
                    username = session.username,
                    password = session.password,
                    action = "get_series_info",
                    parameters = mapOf("series_id" to series.id)
                )
            )
            .build()
        val body = get(request)
        val episodes = body.optJSONObject("episodes") ?: return null
        // Picks the lowest positive numeric season key whose array is non-empty. Example: keys
        // "0", "1" (empty array) and "2" give season 2; non-numeric keys are skipped.
        val seasonNumber = episodes.keys().asSequence()
            .mapNotNull { it.toIntOrNull() }
            .filter { it > 0 }
            .sorted()
            .firstOrNull { season -> (episodes.optJSONArray(season.toString())?.length() ?: 0) > 0 } ?: return null
        val season = episodes.optJSONArray(seasonNumber.toString()) ?: return null
        // Scans at most 500 entries, keeps those with a positive episode_num and a non-blank id,
        // and takes the lowest episode_num; on ties minByOrNull keeps the earliest.
        val first = buildList {
            for (index in 0 until minOf(season.length(), 500)) {
                val episode = season.optJSONObject(index) ?: continue
                if (episode.optInt("episode_num", 0) > 0 && episode.text("id") != null) add(episode)
            }
        }.minByOrNull { it.optInt("episode_num") } ?: return null
        val episodeInfo = first.optJSONObject("info") ?: JSONObject()
        val seriesInfo = body.optJSONObject("info") ?: JSONObject()
        // Prefers runtime fields in the episode's nested info, falling back to the episode object
        // itself.
        val runtime = episodeInfo.runtime() ?: first.runtime()
        // The !! on id holds because the filter above only kept episodes whose text("id") is
        // non-null.
        val episode = XtreamEpisode(
            id = first.text("id")!!,
            title = first.text("title") ?: "Episode ${first.optInt("episode_num")}",
            episodeNumber = first.optInt("episode_num"),
            seasonNumber = seasonNumber,
            containerExtension = first.text("container_extension"),
            imageUrl = episodeInfo.text("movie_image"),
            plot = episodeInfo.text("plot"),
            duration = episodeInfo.text("duration"),
            rating = episodeInfo.text("rating"),
            releaseDate = episodeInfo.text("releasedate")
        )
        // Genres are the union of the API's genre field and the series' own genre string; the set
        // drops exact duplicates only.
        return BelvaLinTonightMetadata(
            durationMs = runtime,
            genres = seriesInfo.opt("genre").genres() + series.genre.genres(),
            year = seriesInfo.year("releaseDate", "releasedate"),
            episode = episode
        )
    }

    private suspend fun serverEpisode(
        session: MediaServerSession,
        series: MediaServerMediaItem
    ): BelvaLinTonightMetadata? {
        val plex = session.provider == MediaServerProviderType.PLEX
        // Trailing slashes are stripped before parsing; an unparseable server URL makes this
        // lookup return null.
        val serverUrl = session.serverUrl.trim().trimEnd('/').toHttpUrlOrNull() ?: return null
        val baseUrl = if (
            session.provider == MediaServerProviderType.EMBY &&
            !serverUrl.encodedPath.trimEnd('/').endsWith("/emby", ignoreCase = true)
        ) {
            serverUrl.newBuilder().addPathSegment("emby").build()
        } else {
            serverUrl
        }
        // Plex lists seasons as children of the show's metadata; the other branch asks
        // Shows/{id}/Seasons for the session's user.
        val seasons = if (plex) {
            get(baseUrl.episodeRequest(plex, session, listOf("library", "metadata", series.id, "children")))
        } else {
            get(
                baseUrl.episodeRequest(
                    plex = plex,
                    session = session,
                    segments = listOf("Shows", series.id, "Seasons"),
                    query = mapOf("UserId" to session.userId)
                )
            )
        }
        // The two providers wrap their lists differently: Plex under MediaContainer.Metadata, the
        // other under Items; a missing list returns null.
        val seasonItems = if (plex) {
            seasons.optJSONObject("MediaContainer")?.optJSONArray("Metadata")
        } else {
            seasons.optJSONArray("Items")
        } ?: return null
        val indexKey = if (plex) "index" else "IndexNumber"
        // Among the first 100 seasons, the lowest positive index wins; index 0 or a missing index
        // is excluded.
        val season = buildList {
            for (index in 0 until minOf(seasonItems.length(), 100)) {
                val value = seasonItems.optJSONObject(index) ?: continue
                if (value.optInt(indexKey, 0) > 0) add(value)
            }
        }.minByOrNull { it.optInt(indexKey) } ?: return null
        val seasonId = season.text(if (plex) "ratingKey" else "Id") ?: return null
        // Both branches ask the server for a single episode (Plex with start 0 and size 1, the
        // other sorted ascending with Limit 1), and the scan below still checks its index.
        val episodes = if (plex) {
            get(
                baseUrl.episodeRequest(
                    plex = plex,
                    session = session,
                    segments = listOf("library", "metadata", seasonId, "children"),
                    query = mapOf(
                        "X-Plex-Container-Start" to "0",
                        "X-Plex-Container-Size" to "1"
                    )
                )
            )
        } else {
            get(
                baseUrl.episodeRequest(
                    plex = plex,
                    session = session,
                    segments = listOf("Shows", series.id, "Episodes"),
                    query = mapOf(
                        "UserId" to session.userId,
                        "SeasonId" to seasonId,
                        "SortBy" to "IndexNumber",
                        "SortOrder" to "Ascending",
                        "Limit" to "1",
                        "EnableUserData" to "true"
                    )
                )
            )
        }
        val episodeItems = if (plex) {
            episodes.optJSONObject("MediaContainer")?.optJSONArray("Metadata")
        } else {
            episodes.optJSONArray("Items")
        } ?: return null
        val first = buildList {
            for (index in 0 until minOf(episodeItems.length(), 100)) {
                val value = episodeItems.optJSONObject(index) ?: continue
                if (value.optInt(indexKey, 0) > 0) add(value)
            }
        }.minByOrNull { it.optInt(indexKey) } ?: return null
        val id = first.text(if (plex) "ratingKey" else "Id") ?: return null
        // Plex duration is used as is; the other branch converts ticks at 10_000 per millisecond,
        // e.g. RunTimeTicks 27_000_000_000 gives 2_700_000 ms, which is 45 minutes.
        val rawRuntime = if (plex) {
            first.optLong("duration", 0L)
        } else {
            first.optLong("RunTimeTicks", 0L) / 10_000L
        }
        // Only runtimes from 1 ms up to 24 hours are kept; anything else counts as unknown.
        val runtime = rawRuntime.takeIf { it in 1L..86_400_000L }
        val watched = if (plex) {
            first.optInt("viewCount", 0) > 0
        } else {
            first.optJSONObject("UserData")?.optBoolean("Played", false) == true
        }
        // An episode with no usable runtime, or one already watched (Plex viewCount above 0,
        // otherwise UserData.Played), yields null, which load caches as a failure.
        if (runtime == null || watched) return null
        val title = first.text(if (plex) "title" else "Name") ?: "Episode ${first.optInt(indexKey)}"
        // Arguments are positional; the runtime is multiplied back by the same 10_000 factor used
        // for ticks above.
        val item = MediaServerMediaItem(
            id,
            title,
            MediaServerMediaKind.VIDEO,
            first.text(if (plex) "summary" else "Overview"),
            series.productionYear,
            null,
            runtime * 10_000L,
            if (plex) {
                first.text("thumb")
            } else {
                first.optJSONObject("ImageTags")?.text("Primary")
            },
            null,
            false,
            0L,
            false,
            series.genres,
            series.name,
            season.optInt(indexKey),
            first.optInt(indexKey)
        )
        return BelvaLinTonightMetadata(
            durationMs = runtime,
            genres = series.genres.toSet(),
            year = series.productionYear?.toString(),
            serverEpisode = item
        )
    }

    /**
     * addPathSegment encodes each segment, so ids containing slashes stay single segments; the
     * token header name follows the provider.
     */
    private fun HttpUrl.episodeRequest(
        plex: Boolean,
        session: MediaServerSession,
        segments: List<String>,
        query: Map<String, String> = emptyMap()
    ): Request {
        val link = newBuilder().apply {
            segments.forEach { addPathSegment(it) }
            query.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
        return Request.Builder()
            .url(link)
            .header("Accept", "application/json")
            .header(
                if (plex) "X-Plex-Token" else "X-Emby-Token",
                session.accessToken
            )
            .build()
    }

    /**
     * The three candidate fields are passed on, and belvaLinTonightRuntime decides how they
     * combine.
     */
    private fun JSONObject.runtime(): Long? =
        belvaLinTonightRuntime(text("duration"), text("runtime"), text("duration_secs"))

    /**
     * Returns the first field whose value is a four-digit year starting with 1 or 2, optionally
     * followed by -MM-DD, cut to four characters. Example: "2019-04-12" gives "2019", while
     * "12/04/2019" is skipped and the next field is tried.
     */
    private fun JSONObject.year(vararg fields: String): String? = fields.firstNotNullOfOrNull { field ->
        text(field)?.takeIf { it.matches(Regex("[12][0-9]{3}(?:-[0-9]{2}-[0-9]{2})?")) }?.take(4)
    }

    /**
     * optString yields "" for a missing field; a blank value or the literal text "null" is also
     * treated as absent.
     */
    private fun JSONObject.text(field: String): String? = optString(field).trim().takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Arrays contribute up to 40 stringified elements; strings are split on comma, slash and pipe,
     * so "Drama / Crime|Drama" gives {Drama, Crime}; any other type gives an empty set.
     */
    private fun Any?.genres(): Set<String> = when (this) {
        is JSONArray -> (0 until minOf(length(), 40)).mapNotNull { optString(it) }.toSet()
        is String -> split(',', '/', '|').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        else -> emptySet()
    }

    private suspend fun get(request: Request): JSONObject = withContext(Dispatchers.IO) {
        val bytes = suspendCancellableCoroutine<ByteArray> { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine also cancels the OkHttp call, which then reports onFailure,
            // ignored below.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (!continuation.isCancelled) continuation.resumeWithException(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // use closes the response and its body whichever way this block exits.
                        val value = response.use { current ->
                            check(current.isSuccessful && current.body.contentLength() <= 2_097_152L)
                            current.body.byteStream().use { input ->
                                val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                                while (true) {
                                    val count = input.read(buffer); if (count < 0) break
                                    check(output.size() + count <= 2_097_152)
                                    output.write(buffer, 0, count)
                                }
                                output.toByteArray()
                            }
                        }
                        if (!continuation.isCancelled) continuation.resume(value)
                    } catch (error: Exception) {
                        if (!continuation.isCancelled) continuation.resumeWithException(error)
                    }
                }
            })
        }
        // The body is decoded as UTF-8; a body that is not a JSON object throws here and load
        // turns that into a cached null.
        JSONObject(String(bytes, Charsets.UTF_8))
    }
}

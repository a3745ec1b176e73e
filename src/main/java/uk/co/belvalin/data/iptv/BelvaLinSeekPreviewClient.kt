/*
 * Fetches seek-preview images for a media item from a media server session. load builds the item's
 * metadata URL and downloads it through get with a size cap. It then hands the payload to
 * parsePlex for Plex, or to parseJellyfin for every other provider. Both parsers return a
 * BelvaLinSeekPreviewSource that holds trickplay tiles or chapter frames, with the access token
 * placed in each image URL. image later downloads those URLs through the same get path and the
 * same OkHttpClient, which does not follow redirects or retry failed connections.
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

import org.json.JSONObject

object BelvaLinSeekPreviewClient {
    /**
     * Connect times out after 6 s, reads after 8 s and the whole call after 12 s. Redirects are
     * not followed, so a 3xx reply counts as unsuccessful in get and fails the request.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).build()

    suspend fun load(
        session: MediaServerSession, itemId: String, mediaSourceId: String? = null,
    ): BelvaLinSeekPreviewSource? = withContext(Dispatchers.IO) {
        // Any failure, whether a bad URL, an HTTP error, the size cap or bad JSON, gives null.
        // Cancellation is rethrown so the caller's coroutine still stops.
        try {
            // Trailing slashes are removed before parsing. An unparsable server URL returns null
            // instead of throwing.
            val root = session.serverUrl.trim().trimEnd('/').toHttpUrlOrNull() ?: return@withContext null
            val plex = session.provider == MediaServerProviderType.PLEX
            // Emby bases get an "emby" path segment unless the path already ends with it.
            val base = if (session.provider == MediaServerProviderType.EMBY &&
                !root.encodedPath.trimEnd('/').endsWith("/emby")) root.newBuilder().addPathSegment("emby").build()
            else root
            // Plex asks for chapters inside the item metadata. Other providers read the per-user
            // item record, which carries both Trickplay and Chapters.
            val metadata = if (plex) base.newBuilder().addPathSegments("library/metadata").addPathSegment(itemId)
                .addQueryParameter("includeChapters", "1").build()
            else base.newBuilder().addPathSegment("Users").addPathSegment(session.userId).addPathSegment("Items")
                .addPathSegment(itemId).build()
            val request = Request.Builder().url(metadata).header("Accept", "application/json")
                .header(if (plex) "X-Plex-Token" else "X-Emby-Token", session.accessToken).build()
            // The metadata body is limited to 2 * 1024 * 1024 = 2,097,152 bytes.
            val payload = get(request, 2 * 1024 * 1024)
            if (plex) parsePlex(payload, base, session.accessToken)
            else parseJellyfin(JSONObject(payload.toString(Charsets.UTF_8)), base, session.accessToken, itemId, mediaSourceId)
        } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
    }

    /**
     * Trickplay wins when a usable grid and source id are found. Otherwise chapter images are
     * used, and null means neither was usable.
     */
    internal fun parseJellyfin(
        json: JSONObject, base: HttpUrl, token: String, item: String, activeSource: String?,
    ): BelvaLinSeekPreviewSource? {
        val trickplay = json.optJSONObject("Trickplay")
        // Source ids are compared ignoring hyphens and case, so "ab-12" matches "AB12". With no
        // active source, a key is only chosen when Trickplay has exactly one entry.
        val sourceId = activeSource?.let { active -> trickplay?.keys()?.asSequence()?.firstOrNull {
            it.replace("-", "").equals(active.replace("-", ""), true) } }
            ?: trickplay?.keys()?.asSequence()?.toList()?.singleOrNull()?.takeIf { activeSource == null }
        // Each width key becomes a grid, and grids failing valid are dropped. For widths 120, 320
        // and 640 the pick below is 320; with only 100 and 120 it falls back to 120.
        val grids = trickplay?.optJSONObject(sourceId ?: "")?.let { widths -> widths.keys().asSequence().mapNotNull {
            widths.optJSONObject(it)?.let { grid -> BelvaLinTrickplayGrid(grid.optInt("Width"), grid.optInt("Height"),
                grid.optInt("TileWidth"), grid.optInt("TileHeight"), grid.optInt("ThumbnailCount"),
                grid.optLong("Interval")).takeIf(BelvaLinTrickplayGrid::valid) }
        }.toList() }.orEmpty()
        // Smallest grid at least 160 wide, otherwise the widest one available.
        (grids.filter { it.width >= 160 }.minByOrNull { it.width } ?: grids.maxByOrNull { it.width })
            ?.let { grid -> if (sourceId != null)
            // Tile n maps to Videos/{item}/Trickplay/{width}/n.jpg, with the source id and token
            // passed as query parameters.
            return BelvaLinSeekPreviewSource.Trickplay(grid) { tile ->
                base.newBuilder().addPathSegment("Videos").addPathSegment(item).addPathSegment("Trickplay")
                    .addPathSegment(grid.width.toString()).addPathSegment("$tile.jpg")
                    .addQueryParameter("mediaSourceId", sourceId).addQueryParameter("api_key", token).build().toString()
            }
        }
        // An item with several media sources gets no chapter fallback, since chapter images here
        // are not tied to a source.
        if ((json.optJSONArray("MediaSources")?.length() ?: 0) > 1) return null
        val chapters = json.optJSONArray("Chapters") ?: return null
        val frames = buildList {
            // At most 500 chapters are read. Entries without an image tag or with a negative start
            // are skipped.
            for (index in 0 until minOf(chapters.length(), 500)) {
                val value = chapters.optJSONObject(index) ?: continue
                val tag = value.optString("ImageTag").takeIf(String::isNotBlank)?.takeIf { it != "null" } ?: continue
                val time = value.optLong("StartPositionTicks", -1L); if (time < 0) continue
                val image = base.newBuilder().addPathSegment("Items").addPathSegment(item)
                    .addPathSegments("Images/Chapter").addPathSegment(index.toString())
                    .addQueryParameter("tag", tag).addQueryParameter("maxWidth", "320")
                    .addQueryParameter("api_key", token).build().toString()
                // Ticks are divided by 10,000, so 600,000,000 ticks become 60,000.
                add(BelvaLinSeekFrame(image, time / 10_000L, chapter = true))
            }
        }
        return frames.takeIf(List<*>::isNotEmpty)?.let(BelvaLinSeekPreviewSource::Chapters)
    }

    /**
     * Only the first Metadata entry is used. startTimeOffset is kept unscaled, unlike the Jellyfin
     * ticks.
     */
    internal fun parsePlex(payload: ByteArray, base: HttpUrl, token: String): BelvaLinSeekPreviewSource? {
        val metadata = JSONObject(payload.toString(Charsets.UTF_8)).optJSONObject("MediaContainer")
            ?.optJSONArray("Metadata")?.optJSONObject(0) ?: return null
        val chapters = metadata.optJSONArray("Chapter") ?: return null
        val frames = buildList {
            for (index in 0 until minOf(chapters.length(), 500)) {
                val value = chapters.optJSONObject(index) ?: continue
                val time = value.optLong("startTimeOffset", -1L); if (time < 0) continue
                val thumb = value.optString("thumb").takeIf(String::isNotBlank)?.takeIf { it != "null" } ?: continue
                val resolved = base.resolve(thumb) ?: continue
                // A thumb that resolves to another scheme, host or port is dropped, so the token
                // is only added to URLs on the server's own origin.
                if (resolved.scheme != base.scheme || resolved.host != base.host || resolved.port != base.port) continue
                val prefix = base.encodedPath.trimEnd('/')
                // A root-relative thumb drops the base path when resolved. With base path /plex,
                // "/library/metadata/5/thumb" becomes /plex/library/metadata/5/thumb. Relative,
                // protocol-relative or already-prefixed thumbs keep the resolved URL.
                val image = if (!thumb.startsWith('/') || thumb.startsWith("//") || prefix.isEmpty() ||
                    resolved.encodedPath.startsWith("$prefix/")) resolved else
                    resolved.newBuilder().encodedPath("$prefix${resolved.encodedPath}").build()
                // Any X-Plex-Token already in the thumb is replaced by the session token.
                add(BelvaLinSeekFrame(
                    image.newBuilder().removeAllQueryParameters("X-Plex-Token")
                        .addQueryParameter("X-Plex-Token", token).build().toString(), time, chapter = true))
            }
        }
        return frames.takeIf(List<*>::isNotEmpty)?.let(BelvaLinSeekPreviewSource::Chapters)
    }

    /**
     * No auth header is sent, so access depends on the token carried in the URL. Bodies are capped
     * at 8 MiB.
     */
    suspend fun image(url: String): ByteArray =
        get(Request.Builder().url(url).build(), 8 * 1024 * 1024)

    /**
     * Bridges OkHttp's asynchronous callback into a suspend call, and cancelling the coroutine
     * cancels the HTTP call.
     */
    internal suspend fun get(request: Request, maxBytes: Int): ByteArray =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (!continuation.isCancelled) continuation.resumeWithException(error) }

                override fun onResponse(call: Call, response: Response) {
                    val value = try {
                        response.use { result ->
                            check(result.isSuccessful && (result.body?.contentLength() ?: 0L) <= maxBytes)
                            val body = result.body!!.byteStream().use { input ->
                                ByteArrayOutputStream().apply {
                                    val buffer = ByteArray(16384); var read: Int
                                    while (input.read(buffer).also { read = it } >= 0) {
                                        // The running total is checked before each write, so the
                                        // stream stops as soon as it would pass maxBytes.
                                        check(size() + read <= maxBytes); write(buffer, 0, read) }
                                }.toByteArray()
                            }
                            body
                        }
                    } catch (error: Exception) {
                        if (!continuation.isCancelled) continuation.resumeWithException(error)
                        // Returning here keeps the continuation from being resumed a second time
                        // below.
                        return
                    }
                    if (!continuation.isCancelled) continuation.resume(value)
                }
            })
        }
}

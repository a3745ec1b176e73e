/*
 * Fetches a Jellyfin user's resumable videos over HTTP and turns them into JellyfinResumeItem
 * values. getContinueWatching builds the request URL from the session's server URL and user id,
 * and sends a GET with a MediaBrowser authorization header built from the same session. Failing
 * status codes become readable messages. A successful JSON body is walked entry by entry, with the
 * cleanString, readInt and readLong helpers turning optional fields into nulls. Exceptions other
 * than cancellation come back as Result.failure, and one OkHttpClient is shared by all calls.
 */
package uk.co.belvalin.data.iptv

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the signed-in Jellyfin user's resumable playback items.
 *
 * The request goes to Users/{userId}/Items filtered by IsResumable, and only
 * items with a positive playback position are kept. The response is reduced
 * to a small UI model so callers never have to inspect JSON.
 */
object JellyfinContinueWatchingClient {

    private const val CLIENT_NAME = "BelvaLin"
    private const val DEVICE_NAME = "Android TV"
    private val CLIENT_VERSION = "2.0.0-RC2"

    /**
     * Shared by every call; the 45 second call timeout caps the whole exchange, redirects
     * included, on top of the separate connect and read limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .callTimeout(45L, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Runs on Dispatchers.IO because execute() blocks the thread. A limit below 1 is raised to 1,
     * so 0 or -5 asks for one item.
     */
    suspend fun getContinueWatching(
        session: JellyfinSession,
        limit: Int = 40
    ): Result<List<JellyfinResumeItem>> = withContext(Dispatchers.IO) {
        try {
            // Surrounding spaces and trailing slashes are stripped before parsing, so path
            // segments follow the last real segment of the base path. An unparsable URL throws
            // here and ends up as a failed Result.
            val baseUrl = session.serverUrl
                .trim()
                .trimEnd('/')
                .toHttpUrlOrNull()
                ?: throw IllegalArgumentException("The Jellyfin server URL is not valid.")

            val results = ArrayList<JellyfinResumeItem>()
            // addPathSegment percent-encodes the user id, so a value containing a slash stays a
            // single segment.
            val requestUrl = baseUrl.newBuilder()
                .addPathSegment("Users")
                .addPathSegment(session.userId)
                .addPathSegment("Items")
                .addQueryParameter("Recursive", "true")
                .addQueryParameter("Filters", "IsResumable")
                .addQueryParameter("MediaTypes", "Video")
                .addQueryParameter("SortBy", "DatePlayed")
                .addQueryParameter("SortOrder", "Descending")
                .addQueryParameter("Limit", limit.coerceAtLeast(1).toString())
                .addQueryParameter("Fields", "Overview,SeriesId")
                .addQueryParameter("EnableUserData", "true")
                .addQueryParameter("EnableImages", "true")
                .addQueryParameter("ImageTypeLimit", "1")
                .addQueryParameter("EnableImageTypes", "Primary,Thumb,Backdrop")
                .build()

            val request = Request.Builder()
                .url(requestUrl)
                .header("Accept", "application/json")
                .header("Authorization", buildAuthorizationHeader(session))
                .get()
                .build()

            // use closes the response on every path, including when the status exception below is
            // thrown.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // 401 and 403 get their own wording, and the listed transient codes share a
                    // retry message. Any other code is quoted, so a 404 gives "Jellyfin returned
                    // HTTP 404 while loading Continue Watching."
                    val message = when (response.code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED ->
                            "Your Jellyfin session is no longer authorised."
                        HttpURLConnection.HTTP_FORBIDDEN ->
                            "Your Jellyfin session is valid, but this user is not permitted to load Continue Watching."
                        408,
                        425,
                        429,
                        500,
                        502,
                        503,
                        504 ->
                            "Jellyfin is temporarily unavailable while loading Continue Watching. Please try again."
                        else ->
                            "Jellyfin returned HTTP ${response.code} while loading Continue Watching."
                    }
                    // Thrown inside the try, so the caller receives it as Result.failure carrying
                    // this message.
                    throw Exception(message)
                }

                // A body without an Items array gives an empty list, not a failure. A body that is
                // not a JSON object throws JSONException, which becomes a failure.
                val items = JSONObject(response.body.string())
                    .optJSONArray("Items") ?: JSONArray()

                for (index in 0 until items.length()) {
                    // Entries that are not objects, or that lack a usable Id or Name, are skipped
                    // without error.
                    val item = items.optJSONObject(index) ?: continue
                    val id = item.optString("Id").cleanString() ?: continue
                    val name = item.optString("Name").cleanString() ?: continue
                    val userData = item.optJSONObject("UserData")
                    // A missing UserData object counts as position 0, so the item is dropped
                    // below.
                    val resumePositionTicks = userData
                        ?.optLong("PlaybackPositionTicks", 0L)
                        ?: 0L
                    if (resumePositionTicks <= 0L) continue

                    val imageTags = item.optJSONObject("ImageTags")
                    val primaryTag = imageTags?.optString("Primary").cleanString()
                    val thumbTag = imageTags?.optString("Thumb").cleanString()
                    // Only the first backdrop tag is kept, and an empty array gives null.
                    val backdropTag = item.optJSONArray("BackdropImageTags")
                        ?.let { tags ->
                            if (tags.length() > 0) tags.optString(0).cleanString() else null
                        }

                    // Primary wins when its tag is present, and Thumb is chosen only when Primary
                    // is absent and Thumb exists. With neither tag the type stays Primary and
                    // imageTag is null.
                    val imageType = if (primaryTag != null || thumbTag == null) "Primary" else "Thumb"
                    val imageTag = primaryTag ?: thumbTag

                    results += JellyfinResumeItem(
                        id = id,
                        name = name,
                        type = item.optString("Type").cleanString() ?: "Video",
                        seriesId = item.optString("SeriesId").cleanString(),
                        seriesName = item.optString("SeriesName").cleanString(),
                        seasonNumber = item.readInt("ParentIndexNumber"),
                        episodeNumber = item.readInt("IndexNumber"),
                        imageType = imageType,
                        imageTag = imageTag,
                        backdropImageTag = backdropTag,
                        playbackPositionTicks = resumePositionTicks,
                        runTimeTicks = item.readLong("RunTimeTicks")
                    )
                }

                // Items keep the server's order, which the query requests as most recently played
                // first.
                Result.success<List<JellyfinResumeItem>>(results)
            }
        } catch (error: Exception) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // load.
            if (error is CancellationException) throw error
            Result.failure(error)
        }
    }

    /**
     * Session values are inserted as they are, between double quotes, in the MediaBrowser scheme
     * that carries the client identity and access token.
     */
    private fun buildAuthorizationHeader(session: JellyfinSession): String =
        "MediaBrowser Client=\"$CLIENT_NAME\", Device=\"$DEVICE_NAME\", DeviceId=\"${session.deviceId}\", " +
            "Version=\"$CLIENT_VERSION\", Token=\"${session.accessToken}\""

    // Missing, null or negative values are treated as absent.
    private fun JSONObject.readInt(key: String): Int? {
        if (has(key) && !isNull(key)) {
            // The -1 fallback also covers values optInt cannot convert, such as "abc", which
            // therefore map to null. Zero is kept, so a season number of 0 survives.
            val value = optInt(key, -1)
            if (value >= 0) return value
        }
        return null
    }

    // Missing, null or non-positive values are treated as absent.
    private fun JSONObject.readLong(key: String): Long? {
        if (has(key) && !isNull(key)) {
            // Unlike readInt, zero is rejected here, so a RunTimeTicks of 0 becomes null.
            val value = optLong(key, 0L)
            if (value > 0L) return value
        }
        return null
    }

    // Trims the value and maps blank strings and the literal "null" to null.
    private fun String?.cleanString(): String? {
        // optString returns "" for a missing key, and that empty string maps to null here.
        val trimmed = this?.trim()?.takeUnless { it.isBlank() } ?: return null
        // The check also catches JSON null values that optString returns as the text "null". For
        // example, " NULL " trims to "NULL" and becomes null.
        return if (trimmed.equals("null", ignoreCase = true)) null else trimmed
    }
}

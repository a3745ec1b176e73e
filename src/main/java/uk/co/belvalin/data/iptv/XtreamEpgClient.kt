/*
 * Fetches a channel's programme guide from an Xtream API and turns the JSON reply into a list of
 * programmes sorted by start time. The three public calls differ only in action, limit and
 * transport. Each goes through getEpg, which builds the URL, picks a size cap, runs the request on
 * the IO dispatcher and wraps the outcome in a Result. parseEpgResponse then reads each listing's
 * text, times and artwork. The object itself holds no state.
 */
package uk.co.belvalin.data.iptv

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object XtreamEpgClient {
    suspend fun getShortEpg(
        session: XtreamSession,
        streamId: String,
        limit: Int = 8,
    ): Result<List<XtreamEpgProgramme>> = getEpg(session, streamId, "get_short_epg", limit)

    /**
     * Uses the same short-guide action as getShortEpg, but with a larger default limit and the
     * fast transport.
     */
    suspend fun getShortEpgFast(
        session: XtreamSession,
        streamId: String,
        limit: Int = 24,
    ): Result<List<XtreamEpgProgramme>> = getEpg(
        session = session,
        streamId = streamId,
        action = "get_short_epg",
        limit = limit,
        fastTransport = true,
    )

    /**
     * Sends no limit parameter, so the provider decides how many entries the full table holds.
     */
    suspend fun getFullEpg(session: XtreamSession, streamId: String): Result<List<XtreamEpgProgramme>> =
        getEpg(session, streamId, "get_simple_data_table", limit = null)

    private suspend fun getEpg(
        session: XtreamSession,
        streamId: String,
        action: String,
        limit: Int?,
        fastTransport: Boolean = false,
    ): Result<List<XtreamEpgProgramme>> = withContext(Dispatchers.IO) {
        try {
            val parameters = buildMap {
                put("stream_id", streamId)
                if (limit != null) put("limit", limit.toString())
            }
            val url = XtreamApiTransport.buildApiUrl(
                serverUrl = session.serverUrl,
                username = session.username,
                password = session.password,
                action = action,
                parameters = parameters,
            )
            // The full table is capped at 8 MiB and short-guide replies at 4 MiB.
            val maxBytes = if (action == "get_simple_data_table") 8 * 1024 * 1024 else 4 * 1024 * 1024
            // The fast path needs both the flag and the short-guide action, so full-table requests
            // always use executeText.
            val responseText = if (fastTransport && action == "get_short_epg") {
                XtreamApiTransport.executeTextFastEpg(
                    url = url,
                    serviceName = "Football EPG probe",
                    maximumBytes = maxBytes,
                )
            } else {
                XtreamApiTransport.executeText(
                    url = url,
                    serviceName = "EPG request",
                    maximumBytes = maxBytes,
                )
            }
            Result.success(parseEpgResponse(responseText, session.serverUrl))
        } catch (_: OutOfMemoryError) {
            // OutOfMemoryError is not an Exception, so it needs its own catch to become a failed
            // Result.
            Result.failure(Exception("The provider EPG response exceeded the memory available on this device."))
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of reporting a failure.
            if (error is CancellationException) throw error
            Result.failure(error)
        }
    }

    internal fun parseEpgResponse(responseText: String, serverUrl: String): List<XtreamEpgProgramme> {
        // A reply without epg_listings gives an empty list. Text that is not a JSON object throws,
        // and getEpg turns that into a failure.
        val listings = JSONObject(responseText).optJSONArray("epg_listings") ?: JSONArray()
        return buildList {
            for (i in 0 until listings.length()) {
                val item = listings.optJSONObject(i) ?: continue
                val title = decodeMaybeBase64(item.optString("title", "")).ifBlank { "Programme" }
                val description = decodeMaybeBase64(item.optString("description", ""))
                // Numeric timestamps win over date strings. Stop tries stop_timestamp, then
                // end_timestamp, then end.
                val start = readEpochSeconds(item, "start_timestamp")
                    ?: parseDateTime(item.optString("start", ""))
                val stop = readEpochSeconds(item, "stop_timestamp")
                    ?: readEpochSeconds(item, "end_timestamp")
                    ?: parseDateTime(item.optString("end", ""))
                // Skips entries that lack a time or have no length; for example, start 1000 and
                // stop 1000 is dropped.
                if (start == null || stop == null || stop <= start) continue
                // Artwork comes from the first field in the listed order that yields a normalised
                // URL. The sequence is lazy, so later fields are read only while earlier ones give
                // null.
                add(
                    XtreamEpgProgramme(
                        title = title,
                        description = description,
                        startEpochSeconds = start,
                        endEpochSeconds = stop,
                        artworkUrl = sequenceOf(
                            "backdrop_url",
                            "backdrop",
                            "cover_big",
                            "cover_url",
                            "cover",
                            "image",
                            "programme_icon",
                            "thumbnail",
                        ).mapNotNull { field -> artworkUrl(item, serverUrl, field) }.firstOrNull(),
                    ),
                )
            }
        }.sortedBy { it.startEpochSeconds }
    }

    private fun artworkUrl(item: JSONObject, serverUrl: String, field: String): String? {
        val objectValue = item.optJSONObject(field)
        // optString gives an empty string, not null, so an object without src never falls back to
        // the field's plain text.
        val rawUrl = objectValue?.optString("src") ?: item.optString(field)
        return XtreamApiTransport.normaliseAssetUrl(serverUrl, rawUrl)
    }

    /**
     * For example, 1700000000000 becomes 1700000000, while 1700000000 is kept as it is.
     */
    private fun readEpochSeconds(item: JSONObject, key: String): Long? {
        // A decimal string such as "12.5" gives null here.
        val value = when (val raw = item.opt(key)) {
            is Number -> raw.toLong()
            is String -> raw.trim().toLongOrNull()
            else -> null
        } ?: return null
        // Values this large are taken to be milliseconds.
        return if (value > 10_000_000_000L) value / 1_000L else value
    }

    private fun parseDateTime(value: String): Long? {
        if (value.isBlank()) return null
        return try {
            // The format sets no time zone, so the device's default zone applies. The result is
            // converted to seconds.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value)?.time?.div(1_000L)
        } catch (_: Exception) {
            null
        }
    }

    // Providers may send Base64-encoded text; the decoded form is used only if it is mostly printable.
    private fun decodeMaybeBase64(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return ""
        val normalized = trimmed.replace("\n", "").replace("\r", "")
        // Short words such as "News" are returned at once. Plain words of eight or more letters
        // pass this test and depend on the checks after decoding.
        if (normalized.length < 8 || !normalized.matches(Regex("^[A-Za-z0-9+/=_-]+$"))) return trimmed
        val bytes = try {
            // If standard decoding throws, URL-safe decoding is tried. If that also throws, the
            // trimmed input is returned.
            Base64.decode(normalized, Base64.DEFAULT)
        } catch (_: Exception) {
            try {
                Base64.decode(normalized, Base64.URL_SAFE)
            } catch (_: Exception) {
                return trimmed
            }
        }
        if (bytes.isEmpty()) return trimmed
        val decoded = String(bytes, Charsets.UTF_8).trim()
        val replacementCount = decoded.count { it == '\uFFFD' }
        val printableCount = decoded.count { !it.isISOControl() || it == '\n' || it == '\r' || it == '\t' }
        return when {
            // Any replacement character means the bytes were not clean UTF-8, so the original is
            // kept.
            decoded.isBlank() || replacementCount > 0 -> trimmed
            // Tabs and line breaks count as printable; for example, 9 printable characters out of
            // 10 gives exactly 0.9 and is accepted.
            printableCount.toDouble() / decoded.length.coerceAtLeast(1) >= 0.9 -> decoded
            else -> trimmed
        }
    }
}

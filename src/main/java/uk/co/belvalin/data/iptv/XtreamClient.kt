/*
 * Talks to an Xtream-style IPTV panel API: authentication turns the server response into an
 * account summary, and two listing calls fetch live categories and live channels for a session.
 * Each public call runs on the IO dispatcher, builds its URL through XtreamApiTransport and parses
 * the JSON reply. Any Exception thrown along the way is returned as a failed Result rather than
 * propagated. Private helpers coerce loosely typed fields, such as booleans sent as "1" or numbers
 * sent as strings, and discard placeholder text, so callers get nulls or defaults instead of raw
 * JSON quirks.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object XtreamClient {
    suspend fun authenticate(serverUrl: String, username: String, password: String): Result<XtreamAccount> = withContext(Dispatchers.IO) {
        try {
            val apiUrl = XtreamApiTransport.buildApiUrl(serverUrl, username, password)
            val json = XtreamApiTransport.executeJsonObject(apiUrl, "IPTV authentication")
            // A response without a user_info object fails here, before auth is checked, because
            // there is no account to read.
            val userInfo = json.optJSONObject("user_info") ?: return@withContext Result.failure(Exception("The server response did not contain Xtream account information."))
            val serverInfo = json.optJSONObject("server_info")
            // auth may arrive as a boolean, a number or a string; anything readBooleanLike does
            // not accept, including a missing key, counts as a rejected login.
            val authenticated = readBooleanLike(userInfo.opt("auth"))
            if (!authenticated) return@withContext Result.failure(Exception("The IPTV server rejected the username or password."))
            // Falls back to the trimmed user input when the URL cannot be normalised.
            val serverBase = runCatching { XtreamApiTransport.baseUrl(serverUrl).toString().trimEnd('/') }.getOrDefault(serverUrl.trim().trimEnd('/'))
            // Each field falls back when cleanString rejects it, so a status of "null" becomes
            // "Unknown", and connection counts that are missing or non-numeric become 0.
            Result.success(
                XtreamAccount(
                    authenticated = true,
                    username = cleanString(userInfo.optString("username", username)) ?: username,
                    status = cleanString(userInfo.optString("status", "Unknown")) ?: "Unknown",
                    expiryDate = cleanString(userInfo.optString("exp_date", "")),
                    activeConnections = readIntLike(userInfo.opt("active_cons")) ?: 0,
                    maxConnections = readIntLike(userInfo.opt("max_connections")) ?: 0,
                    serverUrl = buildServerInfoUrl(serverBase, serverInfo),
                    serverTimezone = cleanString(serverInfo?.optString("timezone", ""))
                )
            )
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun getLiveCategories(session: XtreamSession): Result<List<XtreamCategory>> = withContext(Dispatchers.IO) {
        try {
            val url = XtreamApiTransport.buildApiUrl(session.serverUrl, session.username, session.password, "get_live_categories")
            // The mapper returns null for an item without a usable category_id, and a blank or
            // placeholder name becomes "Live TV".
            val categories = XtreamApiTransport.executeObjectArray(url, "Live TV categories", maxItems = 20_000) { item ->
                val id = readId(item, "category_id") ?: return@executeObjectArray null
                XtreamCategory(id = id, name = cleanString(item.optString("category_name", ""), 512) ?: "Live TV")
            }
            // distinctBy keeps the first category seen for each id, so an id the panel repeats
            // yields a single entry.
            Result.success(categories.distinctBy { it.id })
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun getLiveStreams(session: XtreamSession, categoryId: String? = null): Result<List<XtreamStream>> = withContext(Dispatchers.IO) {
        try {
            // A null or blank categoryId sends no category_id parameter, which requests the
            // unfiltered stream list.
            val query = if (categoryId.isNullOrBlank()) emptyMap() else mapOf("category_id" to categoryId)
            val url = XtreamApiTransport.buildApiUrl(session.serverUrl, session.username, session.password, "get_live_streams", query)
            // Pools share repeated category ids and container formats across the (possibly large) stream list.
            val categoryPool = XtreamStringPool()
            val formatPool = XtreamStringPool(capacity = 64)
            // The mapper returns null for an entry without an id or a usable name; a stream with
            // no category_id of its own takes the requested categoryId, or empty text.
            val streams = XtreamApiTransport.executeObjectArray(url, "Live TV channels", maxItems = 200_000) { item ->
                val streamId = readId(item, "stream_id") ?: return@executeObjectArray null
                val streamName = cleanString(item.optString("name", ""), 768) ?: return@executeObjectArray null
                val streamCategory = cleanString(item.optString("category_id", categoryId ?: ""), 128) ?: categoryId.orEmpty()
                val format = cleanString(item.optString("container_extension", ""), 16)
                // tvArchiveDays is non-zero only when tv_archive reads as true; the duration is
                // clamped to 0..365, so "400" gives 365 and a missing duration gives 0.
                XtreamStream(
                    id = streamId,
                    name = streamName,
                    iconUrl = XtreamApiTransport.normaliseAssetUrl(session.serverUrl, cleanString(item.optString("stream_icon", ""), 8192)),
                    categoryId = categoryPool.value(streamCategory) ?: streamCategory,
                    epgChannelId = cleanString(item.optString("epg_channel_id", ""), 512),
                    containerExtension = formatPool.value(format),
                    tvArchiveDays = if (readBooleanLike(item.opt("tv_archive"))) (readIntLike(item.opt("tv_archive_duration")) ?: 0).coerceIn(0, 365) else 0
                )
            }
            Result.success(streams)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Numeric ids go through toLong, so 12.0 becomes "12" and any fraction is dropped; values that
     * are neither numbers nor strings give null.
     */
    private fun readId(item: JSONObject, key: String): String? {
        val value = item.opt(key)
        return when (value) {
            is Number -> value.toLong().toString()
            is String -> cleanString(value, 128)
            else -> null
        }
    }

    /**
     * A number counts as true only when its integer part is 1, so 0, 2 and 0.5 are all false.
     */
    private fun readBooleanLike(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> value.trim().let { it == "1" || it.equals("true", ignoreCase = true) || it.equals("yes", ignoreCase = true) }
        else -> false
    }

    /**
     * Strings are trimmed and then parsed, so " 5 " gives 5, while "abc" or a value beyond the Int
     * range gives null; Number inputs are truncated by toInt.
     */
    private fun readIntLike(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }

    // Trims and truncates; blank, "null" and "false" placeholders are treated as missing.
    private fun cleanString(value: String?, maximumLength: Int = 2_048): String? {
        // Truncation runs after trimming, so the length limit counts only the text left once outer
        // whitespace is removed.
        val cleaned = value?.trim()?.take(maximumLength)
        if (cleaned.isNullOrBlank()) return null
        if (cleaned.equals("null", ignoreCase = true) || cleaned.equals("false", ignoreCase = true)) return null
        return cleaned
    }

    // Prefers the address advertised in server_info, otherwise keeps the fallback base.
    private fun buildServerInfoUrl(fallbackBase: String, serverInfo: JSONObject?): String {
        return serverInfo?.let { info ->
            val rawUrl = cleanString(info.optString("url", ""), 2_048) ?: return@let null
            val protocol = cleanString(info.optString("server_protocol", ""), 16)?.lowercase()
            val scheme = when (protocol) {
                "https", "http" -> protocol
                else -> if (fallbackBase.startsWith("https://", ignoreCase = true)) "https" else "http"
            }
            val port = cleanString(
                if (scheme == "https") info.optString("https_port", info.optString("port", "")) else info.optString("port", ""),
                maximumLength = 8
            )?.toIntOrNull()?.takeIf { it in 1..65_535 }
            // A url that already contains "://" is used unchanged, so no scheme or port is added
            // to it.
            val absolute = if (rawUrl.contains("://")) rawUrl else buildString {
                append(scheme)
                append("://")
                append(rawUrl)
                if (port != null) append(':').append(port)
            }
            // If baseUrl cannot parse the assembled address, the fallback base is returned
            // instead.
            runCatching { XtreamApiTransport.baseUrl(absolute).toString().trimEnd('/') }.getOrDefault(fallbackBase)
        } ?: fallbackBase
    }
}

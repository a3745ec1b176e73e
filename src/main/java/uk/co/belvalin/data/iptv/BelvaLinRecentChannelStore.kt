/*
 * Keeps a short newest-first list of watched channels for each account in private shared
 * preferences, stored as a JSON array string. Each account gets its own key, built from a SHA-256
 * hash of its trimmed, lowercased server URL and user name. record reads the current list through
 * load, puts the new stream in front, drops older copies of the same id, caps the length and
 * writes the result back. load turns missing or malformed data into an empty list.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class BelvaLinRecentChannelStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(session: XtreamSession): List<XtreamStream> {
        // If no list has been saved for this account, the result is an empty list.
        val raw = preferences.getString(preferenceKey(session), null) ?: return emptyList()
        // Any parse failure, such as a stored value that is not a JSON array, yields an empty list
        // instead of throwing.
        return runCatching {
            val array = JSONArray(raw)
            // distinctBy keeps the first entry for each id, so duplicate ids in stored data
            // collapse to the newest one.
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not objects or have a blank id are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    if (id.isBlank()) continue
                    // A missing name falls back to "Channel" and missing archive days to -1.
                    // Stored archive days are clamped to -1..365, so 400 is read as 365.
                    add(
                        XtreamStream(
                            id = id,
                            name = item.optString("name", "Channel"),
                            iconUrl = item.optNullableString("iconUrl"),
                            categoryId = item.optString("categoryId", ""),
                            epgChannelId = item.optNullableString("epgChannelId"),
                            containerExtension = item.optNullableString("containerExtension"),
                            tvArchiveDays = item.optInt("tvArchiveDays", -1).coerceIn(-1, 365),
                        ),
                    )
                }
            }.distinctBy { it.id }
        }.getOrDefault(emptyList())
    }

    fun record(session: XtreamSession, stream: XtreamStream) {
        // Blank ids are ignored, matching load, which would drop them anyway.
        if (stream.id.isBlank()) return
        // Newest entry first, followed by the previous entries without duplicates.
        val updated = buildList {
            add(stream)
            // At most MAX_RECENT_CHANNELS - 1 older entries are kept, so 15 stored entries plus a
            // new id leave 14 old ones and 15 in total.
            load(session)
                .asSequence()
                .filterNot { it.id == stream.id }
                .take(MAX_RECENT_CHANNELS - 1)
                .forEach(::add)
        }
        // Fields are written under the names load reads, and null optional fields are written as
        // JSON null.
        val array = JSONArray()
        updated.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("name", item.name)
                    .putNullable("iconUrl", item.iconUrl)
                    .put("categoryId", item.categoryId)
                    .putNullable("epgChannelId", item.epgChannelId)
                    .putNullable("containerExtension", item.containerExtension)
                    .put("tvArchiveDays", item.tvArchiveDays),
            )
        }
        // apply writes to disk asynchronously, but the preferences object sees the new value at
        // once, so a load right after record finds it.
        preferences.edit().putString(preferenceKey(session), array.toString()).apply()
    }

    /**
     * Produces "recent_" followed by 64 lowercase hex characters.
     */
    private fun preferenceKey(session: XtreamSession): String =
        "recent_${accountHash(session)}"

    // SHA-256 hex digest of the normalized server URL and user name.
    private fun accountHash(session: XtreamSession): String {
        // Because of the trimming and lowercasing, " Example.com " and "example.com" with the same
        // user share one list. The pipe separates the two parts.
        val account =
            "${session.serverUrl.trim().lowercase(Locale.ROOT)}|${
                session.username.trim().lowercase(Locale.ROOT)
            }"
        // Each byte is masked to 0..255 and printed as two hex digits, so byte -1 becomes "ff".
        return MessageDigest.getInstance("SHA-256")
            .digest(account.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * Absent keys, JSON null and blank strings all read back as null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null

    /**
     * Null is written as JSON null so the key is still present, and optNullableString reads it
     * back as null.
     */
    private fun JSONObject.putNullable(name: String, value: String?): JSONObject =
        if (value == null) put(name, JSONObject.NULL) else put(name, value)

    private companion object {
        const val PREFERENCES_NAME = "belvalin_recent_channels"
        // This cap includes the newest entry.
        const val MAX_RECENT_CHANNELS = 15
    }
}

/*
 * Keeps each account's favourite categories and channels as one JSON string in a preferences
 * DataStore. load reads a snapshot, while toggleCategory and toggleChannel each read, flip one
 * entry and write back inside a single edit and return the new state. favouritesToJson and
 * parseFavourites are the two halves of the stored format and must agree on field names. Reads
 * never throw: absent, blank or malformed data becomes empty favourites, so a corrupt entry
 * silently resets that account's list.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

class BelvaLinFavouriteStore(
    context: Context
) {
    /**
     * The application context is held so that this store does not retain whatever Context was
     * passed in, such as an Activity.
     */
    private val appContext = context.applicationContext

    // Favourites are stored per account, keyed by a hash of server URL and username.
    private fun preferenceKey(
        session: XtreamSession
    ): Preferences.Key<String> {
        // The key is "account_" followed by the 64 lowercase hex characters from accountHash.
        return stringPreferencesKey(
            "account_${accountHash(session)}"
        )
    }

    suspend fun load(
        session: XtreamSession
    ): BelvaLinFavourites {
        // Any failure while reading the DataStore is reported as empty favourites, so callers
        // cannot tell "none saved" from "read failed".
        return try {
            val preferences = appContext
                .belvaLinFavouritesDataStore
                .data
                .first()

            parseFavourites(
                preferences[preferenceKey(session)]
            )
        } catch (_: Exception) {
            BelvaLinFavourites()
        }
    }

    suspend fun toggleCategory(
        session: XtreamSession,
        category: XtreamCategory
    ): BelvaLinFavourites {
        // This is assigned inside the edit lambda and returned after edit completes, so callers
        // get exactly the state that was written.
        var updatedFavourites =
            BelvaLinFavourites()

        // The read, the toggle and the write all happen inside edit, which DataStore runs as one
        // serialised update, so two concurrent toggles cannot overwrite each other with stale
        // lists.
        appContext.belvaLinFavouritesDataStore.edit { preferences ->
            val key = preferenceKey(session)
            val current = parseFavourites(
                preferences[key]
            )

            // Matching is by id only. An existing id removes every entry with that id, and a new
            // one is appended at the end: toggling B on [A, B] gives [A], and toggling C gives [A,
            // B, C].
            val updatedCategories =
                if (
                    current.categories.any {
                        it.id == category.id
                    }
                ) {
                    current.categories.filterNot {
                        it.id == category.id
                    }
                } else {
                    current.categories +
                        category.toFavouriteCategory()
                }

            updatedFavourites = current.copy(
                categories = updatedCategories
            )

            preferences[key] = favouritesToJson(
                updatedFavourites
            )
        }

        return updatedFavourites
    }

    suspend fun toggleChannel(
        session: XtreamSession,
        stream: XtreamStream
    ): BelvaLinFavourites {
        var updatedFavourites =
            BelvaLinFavourites()

        appContext.belvaLinFavouritesDataStore.edit { preferences ->
            val key = preferenceKey(session)
            val current = parseFavourites(
                preferences[key]
            )

            // Channels use the same toggle rule, keyed on the stream id, so a renamed channel with
            // the same id is removed rather than updated.
            val updatedChannels =
                if (
                    current.channels.any {
                        it.id == stream.id
                    }
                ) {
                    current.channels.filterNot {
                        it.id == stream.id
                    }
                } else {
                    current.channels +
                        stream.toFavouriteChannel()
                }

            updatedFavourites = current.copy(
                channels = updatedChannels
            )

            // Only this account's key is rewritten, and other accounts' entries in the same
            // DataStore stay untouched.
            preferences[key] = favouritesToJson(
                updatedFavourites
            )
        }

        return updatedFavourites
    }

    private fun favouritesToJson(
        favourites: BelvaLinFavourites
    ): String {
        val root = JSONObject()

        val categories = JSONArray()
        favourites.categories.forEach { category ->
            categories.put(
                JSONObject()
                    .put("id", category.id)
                    .put("name", category.name)
            )
        }

        val channels = JSONArray()
        favourites.channels.forEach { channel ->
            channels.put(
                JSONObject()
                    .put("id", channel.id)
                    .put("name", channel.name)
                    .put("iconUrl", channel.iconUrl ?: JSONObject.NULL)
                    .put("categoryId", channel.categoryId)
                    .put("epgChannelId", channel.epgChannelId ?: JSONObject.NULL)
                    .put("containerExtension", channel.containerExtension ?: JSONObject.NULL)
                    .put("tvArchiveDays", channel.tvArchiveDays)
            )
        }

        root.put("categories", categories)
        root.put("channels", channels)

        return root.toString()
    }

    private fun parseFavourites(
        json: String?
    ): BelvaLinFavourites {
        if (json.isNullOrBlank()) {
            return BelvaLinFavourites()
        }

        // Any parse error discards the whole document, not just the entry that was bad.
        return try {
            val root = JSONObject(json)

            val categories = buildList {
                val array = root.optJSONArray("categories") ?: JSONArray()

                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(
                        index
                    ) ?: continue

                    val id = item.optString("id").trim()
                    val name = item.optString("name").trim()

                    // Entries whose id or name is missing or only whitespace are dropped, because
                    // optString yields an empty string for an absent key.
                    if (id.isNotBlank() && name.isNotBlank()) {
                        add(
                            FavouriteCategory(
                                id = id,
                                name = name
                            )
                        )
                    }
                }
            }

            val channels = buildList {
                val array = root.optJSONArray("channels") ?: JSONArray()

                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(
                        index
                    ) ?: continue

                    val id = item.optString("id").trim()
                    val name = item.optString("name").trim()
                    val categoryId = item.optString("categoryId").trim()

                    if (id.isNotBlank() && name.isNotBlank()) {
                        add(
                            FavouriteChannel(
                                id = id,
                                name = name,
                                iconUrl = item.nullableString("iconUrl"),
                                categoryId = categoryId,
                                epgChannelId = item.nullableString("epgChannelId"),
                                containerExtension = item.nullableString("containerExtension"),
                                tvArchiveDays = item.optInt("tvArchiveDays", -1).coerceIn(-1, 365)
                            )
                        )
                    }
                }
            }

            BelvaLinFavourites(
                categories = categories,
                channels = channels
            )
        } catch (_: Exception) {
            BelvaLinFavourites()
        }
    }

    private fun JSONObject.nullableString(
        key: String
    ): String? {
        // Returns null for a missing key, for an explicit JSON null, or for a value that is blank
        // after trimming.
        return if (has(key) && !isNull(key)) {
            optString(key).trim().ifBlank {
                null
            }
        } else {
            null
        }
    }

    private fun accountHash(
        session: XtreamSession
    ): String {
        val value = session.serverUrl.trim().trimEnd('/') + "|" +
            session.username.trim()
        val digest = MessageDigest.getInstance("SHA-256")

        // Each of the 32 digest bytes becomes two lowercase hex digits, and masking with 0xff
        // stops negative bytes from formatting sign-extended.
        return digest.digest(value.toByteArray())
            .joinToString("") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }
    }
}

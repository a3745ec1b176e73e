/*
 * Keeps each account's favourite series in a Preferences DataStore as one JSON array string, under
 * a key built from a SHA-256 hash of the server URL and username. Loads read the current snapshot.
 * Toggle and remove rewrite the whole array inside one edit transaction and return the list they
 * wrote. Parsing drops malformed entries and treats blank or literal "null" strings as absent, so
 * stored data reads back normalised.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Backed by the file named "belvalin_series_favourites"; renaming it starts favourites from empty.
 */
internal val Context.belvaLinSeriesFavouriteDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "belvalin_series_favourites")

/**
 * Stores favourite series as stable identity + the presentation fields used by the Favourites tile,
 * keyed per account.
 */
class BelvaLinSeriesFavouriteStore(context: Context) {

    private val appContext = context.applicationContext

    // Any failure while reading or parsing yields an empty list instead of throwing, so callers
    // cannot tell "no favourites" apart from a read error.
    suspend fun loadFavouriteSeries(session: XtreamSession): List<FavouriteSeries> {
        return try {
            val prefs = appContext.belvaLinSeriesFavouriteDataStore.data.first()
            val raw = prefs[preferenceKey(session)]
            parseSeries(raw)
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Removes the stored entry with this id if one exists, otherwise appends a new one, so the
    // list keeps insertion order.
    suspend fun toggleSeries(session: XtreamSession, series: XtreamSeries): List<FavouriteSeries> {
        // Assigned inside the edit block so the returned list is exactly what was persisted; if
        // edit throws, the exception propagates from this call.
        var updated: List<FavouriteSeries> = emptyList()
        appContext.belvaLinSeriesFavouriteDataStore.edit { prefs ->
            val key = preferenceKey(session)
            val current = parseSeries(prefs[key]).toMutableList()
            // Matching is by id only, so toggling a series whose stored name or cover has changed
            // removes the entry rather than refreshing it.
            val existingIndex = current.indexOfFirst { it.id == series.id }
            if (existingIndex >= 0) {
                current.removeAt(existingIndex)
            } else {
                current.add(
                    FavouriteSeries(
                        id = series.id,
                        name = series.name,
                        coverUrl = series.coverUrl,
                        categoryId = series.categoryId,
                        plot = series.plot,
                        genre = series.genre,
                        rating = series.rating,
                        releaseDate = series.releaseDate,
                        backdropUrl = series.backdropUrl,
                    ),
                )
            }
            updated = current
            prefs[key] = seriesToJson(updated)
        }
        return updated
    }

    /** Drops the favourite by series id; the list stays unchanged when it is already absent. */
    suspend fun removeSeries(session: XtreamSession, seriesId: String): List<FavouriteSeries> {
        var updated: List<FavouriteSeries> = emptyList()
        appContext.belvaLinSeriesFavouriteDataStore.edit { prefs ->
            val key = preferenceKey(session)
            val current = parseSeries(prefs[key])
            // filterNot drops every entry with this id, including any duplicates.
            updated = current.filterNot { it.id == seriesId }
            prefs[key] = seriesToJson(updated)
        }
        return updated
    }

    // The key is "iptv_" followed by 64 lowercase hex characters, one key per normalised server
    // and username.
    private fun preferenceKey(session: XtreamSession): Preferences.Key<String> =
        stringPreferencesKey("iptv_" + accountHash(session))

    // Absent optional fields are written as JSON null; on the next read, nullableString maps them
    // back to null.
    private fun seriesToJson(series: List<FavouriteSeries>): String {
        val array = JSONArray()
        series.forEach { favourite ->
            array.put(
                JSONObject()
                    .put("id", favourite.id)
                    .put("name", favourite.name)
                    .put("coverUrl", favourite.coverUrl ?: JSONObject.NULL)
                    .put("categoryId", favourite.categoryId)
                    .put("plot", favourite.plot ?: JSONObject.NULL)
                    .put("genre", favourite.genre ?: JSONObject.NULL)
                    .put("rating", favourite.rating ?: JSONObject.NULL)
                    .put("releaseDate", favourite.releaseDate ?: JSONObject.NULL)
                    .put("backdropUrl", favourite.backdropUrl ?: JSONObject.NULL),
            )
        }
        return array.toString()
    }

    private fun parseSeries(json: String?): List<FavouriteSeries> {
        if (json.isNullOrBlank()) return emptyList()
        // A document that is not a valid JSON array empties the whole list, and the next toggle or
        // remove then overwrites the stored string.
        return try {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    // Array elements that are not objects are skipped.
                    val obj = array.optJSONObject(index) ?: continue
                    // Entries without a usable id or name are dropped silently, while a missing
                    // categoryId becomes an empty string.
                    val id = cleanString(obj.optString("id")) ?: continue
                    val name = cleanString(obj.optString("name")) ?: continue
                    add(
                        FavouriteSeries(
                            id = id,
                            name = name,
                            coverUrl = obj.nullableString("coverUrl"),
                            categoryId = cleanString(obj.optString("categoryId")).orEmpty(),
                            plot = obj.nullableString("plot"),
                            genre = obj.nullableString("genre"),
                            rating = obj.nullableString("rating"),
                            releaseDate = obj.nullableString("releaseDate"),
                            backdropUrl = obj.nullableString("backdropUrl"),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun JSONObject.nullableString(key: String): String? {
        // The explicit null check comes first because optString on a JSON null can return the text
        // "null".
        if (!has(key) || isNull(key)) return null
        return cleanString(optString(key))
    }

    private fun cleanString(value: String?): String? {
        val clean = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Text such as " NULL " trims to "NULL", matches case-insensitively and counts as absent.
        if (clean.equals("null", ignoreCase = true)) return null
        return clean
    }

    private fun accountHash(session: XtreamSession): String {
        val identity = session.serverUrl.trim().trimEnd('/') + "|" + session.username.trim()
        val digest = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and printed as two hex digits, for example -1 becomes
        // "ff", giving 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}

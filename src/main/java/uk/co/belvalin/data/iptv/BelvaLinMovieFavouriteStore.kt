/*
 * Keeps a separate list of favourite movies for each IPTV account in a Preferences DataStore. Each
 * list is stored as one JSON array string under a key built from a SHA-256 hash of the server URL
 * and username. Loading decodes that array. Toggling and removing read, change and rewrite the
 * list inside a single DataStore edit, then return the new list. Unreadable storage or malformed
 * JSON gives an empty list instead of an exception.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The delegate gives one shared DataStore for this file name, so every store instance reads and
 * writes the same data.
 */
private val Context.belvaLinMovieFavouriteDataStore by preferencesDataStore(name = "belvalin_movie_favourites")

class BelvaLinMovieFavouriteStore(context: Context) {
    private val appContext = context.applicationContext

    // A failed read and an account with no favourites both return an empty list, so callers cannot
    // tell them apart.
    suspend fun loadFavouriteMovies(session: XtreamSession): List<FavouriteMovie> {
        val prefs = try {
            appContext.belvaLinMovieFavouriteDataStore.data.first()
        } catch (e: Exception) {
            return emptyList()
        }
        return try {
            parseMovies(prefs[preferenceKey(session)])
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Movies match on id alone: the first entry with the same id is removed, otherwise a snapshot
    // of the movie is appended. If the stored JSON cannot be parsed, the toggle starts from an
    // empty list and overwrites it.
    suspend fun toggleMovie(session: XtreamSession, movie: XtreamMovie): List<FavouriteMovie> {
        var result: List<FavouriteMovie> = emptyList()
        appContext.belvaLinMovieFavouriteDataStore.edit { prefs ->
            val key = preferenceKey(session)
            val existing = parseMovies(prefs[key]).toMutableList()
            val index = existing.indexOfFirst { it.id == movie.id }
            if (index >= 0) {
                existing.removeAt(index)
            } else {
                existing.add(
                    FavouriteMovie(
                        id = movie.id,
                        name = movie.name,
                        posterUrl = movie.posterUrl,
                        categoryId = movie.categoryId,
                        containerExtension = movie.containerExtension,
                        rating = movie.rating,
                        year = movie.year,
                        releaseDate = movie.releaseDate
                    )
                )
            }
            // The list is captured here because edit returns preferences, not this list; it is
            // returned once the write has finished.
            result = existing
            prefs[key] = moviesToJson(existing)
        }
        return result
    }

    // Every entry with this id is dropped; an unknown id rewrites the list unchanged.
    suspend fun removeMovie(session: XtreamSession, movieId: String): List<FavouriteMovie> {
        var result: List<FavouriteMovie> = emptyList()
        appContext.belvaLinMovieFavouriteDataStore.edit { prefs ->
            val key = preferenceKey(session)
            result = parseMovies(prefs[key]).filterNot { it.id == movieId }
            prefs[key] = moviesToJson(result)
        }
        return result
    }

    // The resulting key is "iptv_" followed by 64 lowercase hex characters.
    private fun preferenceKey(session: XtreamSession) =
        stringPreferencesKey("iptv_${accountHash(session)}")

    private fun moviesToJson(items: List<FavouriteMovie>): String {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("name", item.name)
                    .put("posterUrl", item.posterUrl ?: JSONObject.NULL)
                    .put("categoryId", item.categoryId)
                    .put("containerExtension", item.containerExtension ?: JSONObject.NULL)
                    .put("rating", item.rating ?: JSONObject.NULL)
                    .put("year", item.year ?: JSONObject.NULL)
                    .put("releaseDate", item.releaseDate ?: JSONObject.NULL)
            )
        }
        return array.toString()
    }

    private fun parseMovies(json: String?): List<FavouriteMovie> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    // Non-object elements, and entries with a blank id or name, are skipped, so
                    // the next write leaves them out.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").trim()
                    val name = item.optString("name").trim()
                    if (id.isBlank() || name.isBlank()) continue
                    add(
                        FavouriteMovie(
                            id = id,
                            name = name,
                            posterUrl = item.nullableString("posterUrl"),
                            categoryId = item.optString("categoryId").trim(),
                            containerExtension = item.nullableString("containerExtension"),
                            rating = item.nullableString("rating"),
                            year = item.nullableString("year"),
                            releaseDate = item.nullableString("releaseDate")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun JSONObject.nullableString(key: String): String? {
        // Checking isNull first turns a stored JSON null into Kotlin null; blank strings also
        // become null.
        if (!has(key) || isNull(key)) return null
        return optString(key).trim().ifBlank { null }
    }

    private fun accountHash(session: XtreamSession): String {
        val input = "${session.serverUrl.trim().trimEnd('/')}|${session.username.trim()}"
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}

/*
 * Keeps per-account movie resume positions in a Preferences DataStore, storing each account's
 * entries as one JSON array string under a key built from a SHA-256 of the server URL and
 * username. Reads go through loadEntries and parseEntries, which turn missing or unreadable data
 * into an empty list. Writes run inside DataStore edit, so each read, filter and write happens as
 * one update. Saving first removes any existing entry for the same movie and then may add it back,
 * so each movie appears at most once, and the stored list is capped at the 50 most recently
 * updated entries.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

private const val TYPE_IPTV_MOVIE = "IPTV_MOVIE"

private val Context.belvaLinPlaybackDataStore by preferencesDataStore(name = "belvalin_playback")

class BelvaLinPlaybackStore(context: Context) {

    private val appContext = context.applicationContext

    // Only IPTV_MOVIE entries are returned, newest first by updatedAtMs.
    suspend fun loadContinueWatchingMovies(session: XtreamSession): List<BelvaLinPlaybackEntry> =
        loadEntries(session)
            .filter { it.type == TYPE_IPTV_MOVIE }
            .sortedByDescending { it.updatedAtMs }

    // Saves keep one entry per movie, so the first match is that movie's stored progress, or null
    // if none.
    suspend fun loadMovieProgress(session: XtreamSession, movieId: String): BelvaLinPlaybackEntry? =
        loadEntries(session).firstOrNull { it.type == TYPE_IPTV_MOVIE && it.itemId == movieId }

    suspend fun saveMovieProgress(
        session: XtreamSession,
        movie: XtreamMovie,
        positionMs: Long,
        durationMs: Long,
    ) {
        // Negative inputs are clamped to zero before the keep test and before storing.
        val safePosition = positionMs.coerceAtLeast(0L)
        // A zero duration means the 95% check is skipped, so position 20,000 with duration 0 is
        // kept; with duration 21,000 the ratio is about 0.952 and the entry is dropped.
        val safeDuration = durationMs.coerceAtLeast(0L)
        // Keep only movies watched for at least 10 s and not yet (almost) finished.
        val shouldKeep = safePosition >= 10_000L && (safeDuration <= 0L || safePosition.toDouble() / safeDuration < 0.95)

        appContext.belvaLinPlaybackDataStore.edit { preferences ->
            val key = preferenceKey(session)
            // The old entry is removed whether or not the new one is kept, so a finished or barely
            // started movie loses its saved progress.
            val entries = parseEntries(preferences[key])
                .filterNot { it.type == TYPE_IPTV_MOVIE && it.itemId == movie.id }
                .toMutableList()
            if (shouldKeep) {
                entries.add(
                    BelvaLinPlaybackEntry(
                        type = TYPE_IPTV_MOVIE,
                        itemId = movie.id,
                        title = movie.name,
                        posterUrl = movie.posterUrl,
                        categoryId = movie.categoryId,
                        containerExtension = movie.containerExtension,
                        positionMs = safePosition,
                        durationMs = safeDuration,
                        updatedAtMs = System.currentTimeMillis(),
                    ),
                )
            }
            // The new entry has the current time, so sorting newest first makes sure it survives
            // the cap of 50; older entries of any type beyond that are discarded.
            preferences[key] = entriesToJson(entries.sortedByDescending { it.updatedAtMs }.take(50))
        }
    }

    suspend fun clearMovieProgress(session: XtreamSession, movieId: String) {
        appContext.belvaLinPlaybackDataStore.edit { preferences ->
            val key = preferenceKey(session)
            val entries = parseEntries(preferences[key])
                .filterNot { it.type == TYPE_IPTV_MOVIE && it.itemId == movieId }
            // The list is rewritten even when nothing matched, and no cap is applied here.
            preferences[key] = entriesToJson(entries)
        }
    }

    private suspend fun loadEntries(session: XtreamSession): List<BelvaLinPlaybackEntry> =
        try {
            // first() reads the current snapshot once; a missing key yields null, which
            // parseEntries turns into an empty list.
            appContext.belvaLinPlaybackDataStore.data.first()[preferenceKey(session)].let(::parseEntries)
        } catch (e: Exception) {
            emptyList()
        }

    private fun preferenceKey(session: XtreamSession): Preferences.Key<String> =
        stringPreferencesKey("iptv_${accountHash(session)}")

    private fun entriesToJson(entries: List<BelvaLinPlaybackEntry>): String {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("type", entry.type)
                    .put("itemId", entry.itemId)
                    .put("title", entry.title)
                    .put("posterUrl", entry.posterUrl ?: JSONObject.NULL)
                    .put("categoryId", entry.categoryId ?: JSONObject.NULL)
                    .put("containerExtension", entry.containerExtension ?: JSONObject.NULL)
                    .put("positionMs", entry.positionMs)
                    .put("durationMs", entry.durationMs)
                    .put("updatedAtMs", entry.updatedAtMs),
            )
        }
        return array.toString()
    }

    private fun parseEntries(value: String?): List<BelvaLinPlaybackEntry> {
        if (value.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(value)
            buildList {
                for (index in 0 until array.length()) {
                    // Array elements that are not objects are skipped.
                    val json = array.optJSONObject(index) ?: continue
                    val type = json.optString("type").trim()
                    val itemId = json.optString("itemId").trim()
                    val title = json.optString("title").trim()
                    // Entries lacking a required field are dropped one by one, without discarding
                    // the rest of the list.
                    if (type.isBlank() || itemId.isBlank() || title.isBlank()) continue
                    add(
                        BelvaLinPlaybackEntry(
                            type = type,
                            itemId = itemId,
                            title = title,
                            posterUrl = json.nullableString("posterUrl"),
                            categoryId = json.nullableString("categoryId"),
                            containerExtension = json.nullableString("containerExtension"),
                            positionMs = json.optLong("positionMs", 0L),
                            durationMs = json.optLong("durationMs", 0L),
                            updatedAtMs = json.optLong("updatedAtMs", 0L),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            // Malformed JSON discards every entry for the account, and the next save overwrites
            // the stored value.
            emptyList()
        }
    }

    // Blank strings also become null, so an empty poster URL does not survive a round trip.
    private fun JSONObject.nullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).trim().takeIf { it.isNotBlank() } else null

    private fun accountHash(session: XtreamSession): String {
        val raw = "${session.serverUrl.trim().trimEnd('/')}|${session.username.trim()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character key suffix.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}

/*
 * Stores, per account, the sets of movie and series IDs marked as watched, in a Preferences
 * DataStore. Each public call derives its key from a hash of the session's server URL and
 * username, so accounts sharing the store keep separate sets. Reads take the first snapshot of the
 * data flow and return an empty set on any exception. Writes trim the ID, skip blank ones and add
 * or remove it within a single edit transaction.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import java.security.MessageDigest

/**
 * The delegate keeps one DataStore per process for this file name; a second instance over the same
 * file is not allowed.
 */
private val Context.belvaLinWatchedDataStore: DataStore<Preferences> by preferencesDataStore(name = "belvalin_watched")

class BelvaLinWatchedStore(context: Context) {
    // Holding the application context avoids keeping a shorter-lived context such as an Activity
    // alive.
    private val appContext = context.applicationContext

    suspend fun loadWatchedMovieIds(session: XtreamSession): Set<String> = loadSet(movieKey(session))
    suspend fun loadWatchedSeriesIds(session: XtreamSession): Set<String> = loadSet(seriesKey(session))

    suspend fun setMovieWatched(session: XtreamSession, movieId: String, watched: Boolean) {
        updateSet(movieKey(session), movieId, watched)
    }

    suspend fun setSeriesWatched(session: XtreamSession, seriesId: String, watched: Boolean) {
        updateSet(seriesKey(session), seriesId, watched)
    }

    private suspend fun loadSet(key: Preferences.Key<Set<String>>): Set<String> = try {
        appContext.belvaLinWatchedDataStore.data.first()[key]?.toSet().orEmpty()
    } catch (_: Exception) {
        emptySet()
    }

    private suspend fun updateSet(key: Preferences.Key<Set<String>>, itemId: String, present: Boolean) {
        val cleanId = itemId.trim()
        if (cleanId.isBlank()) return
        appContext.belvaLinWatchedDataStore.edit { prefs ->
            val next = prefs[key]?.toMutableSet() ?: mutableSetOf()
            // Adding an ID already present, or removing one that is absent, leaves the set
            // unchanged.
            if (present) next.add(cleanId) else next.remove(cleanId)
            prefs[key] = next
        }
    }

    private fun movieKey(session: XtreamSession): Preferences.Key<Set<String>> = stringSetPreferencesKey("movies_${accountHash(session)}")
    private fun seriesKey(session: XtreamSession): Preferences.Key<Set<String>> = stringSetPreferencesKey("series_${accountHash(session)}")

    // Per-account key suffix: hex SHA-256 of the normalised server URL and username.
    private fun accountHash(session: XtreamSession): String {
        val raw = "${session.serverUrl.trim().trimEnd('/')}|${session.username.trim()}"
        val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Masking with 0xff keeps negative bytes as two hex digits, giving 64 characters.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}

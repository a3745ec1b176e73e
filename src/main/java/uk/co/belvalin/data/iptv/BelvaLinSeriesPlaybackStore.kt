/*
 * Stores series episode playback progress in a Preferences DataStore as one JSON array string per
 * account, keyed by a SHA-256 hash of server URL and user name. Readers take one snapshot through
 * loadEntries and then filter and sort it. Writers run inside DataStore edit: they parse the
 * array, replace the first entry with a matching episodeId or append one, keep the 1000 most
 * recently updated entries, and write the JSON back. The JSON layout written by entriesToJson must
 * stay in step with the keys and defaults that parseEntries reads.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Separate file "belvalin_series_playback"; DataStore allows one instance per file name per
 * process.
 */
internal val Context.belvaLinSeriesPlaybackDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "belvalin_series_playback")

class BelvaLinSeriesPlaybackStore(context: Context) {
    // Only the application context is kept, so the store does not hold a screen's context alive.
    private val appContext = context.applicationContext

    // Lists unfinished episodes with at least 10 seconds played, newest first, using the same
    // 10_000 ms threshold that saveEpisodeProgress uses before it stores partial progress.
    suspend fun loadContinueWatchingEpisodes(session: XtreamSession): List<BelvaLinSeriesPlaybackEntry> =
        loadEntries(session)
            .filter { !it.watched && it.positionMs >= 10_000L }
            .sortedByDescending { it.updatedAt }

    // Returns watched and partly watched entries of one series in season order, then episode
    // order; records with missing numbers parse as 0 and sort first.
    suspend fun loadSeriesProgress(session: XtreamSession, seriesId: String): List<BelvaLinSeriesPlaybackEntry> =
        loadEntries(session)
            .filter { it.seriesId == seriesId }
            .sortedWith(compareBy<BelvaLinSeriesPlaybackEntry> { it.seasonNumber }.thenBy { it.episodeNumber })

    // Writers replace the first match instead of adding a second entry, so one episode normally
    // has at most one entry.
    suspend fun loadEpisodeProgress(session: XtreamSession, episodeId: String): BelvaLinSeriesPlaybackEntry? =
        loadEntries(session).firstOrNull { it.episodeId == episodeId }

    suspend fun saveEpisodeProgress(
        session: XtreamSession,
        series: XtreamSeries,
        episode: XtreamEpisode,
        positionMs: Long,
        durationMs: Long,
    ) {
        // Negative inputs become 0, so a negative duration behaves like an unknown one and can
        // never mark the episode completed.
        val safePositionMs = positionMs.coerceAtLeast(0L)
        val safeDurationMs = durationMs.coerceAtLeast(0L)
        // edit runs the read, change and write as one transaction against the stored preferences,
        // so overlapping saves apply one after another and do not drop each other's changes.
        appContext.belvaLinSeriesPlaybackDataStore.edit { prefs ->
            val key = preferenceKey(session)
            val entries = parseEntries(prefs[key]).toMutableList()
            val index = entries.indexOfFirst { it.episodeId == episode.id }
            val existing = entries.getOrNull(index)
            // Playback past 95% of the duration counts as watched.
            val completed = safeDurationMs > 0L && (safePositionMs.toDouble() / safeDurationMs.toDouble() >= 0.95)
            if (completed) {
                // The position is stored as the full duration, so progressFraction reads 1 for a
                // completed episode.
                val watchedEntry = createEntry(series, episode, safeDurationMs, safeDurationMs, watched = true)
                if (index >= 0) entries[index] = watchedEntry else entries += watchedEntry
                prefs[key] = entriesToJson(entries.trimEntries())
                return@edit
            }
            // Below 10 seconds nothing is written, so any stored entry for the episode, watched or
            // partial, stays as it was.
            if (safePositionMs < 10_000L) {
                if (existing?.watched == true) return@edit
                return@edit
            }
            // A position at or above 10 seconds overwrites any existing entry with watched set to
            // false, so replaying a watched episode to 30 seconds makes it unwatched again.
            val progressEntry = createEntry(series, episode, safePositionMs, safeDurationMs, watched = false)
            if (index >= 0) entries[index] = progressEntry else entries += progressEntry
            prefs[key] = entriesToJson(entries.trimEntries())
        }
    }

    suspend fun markEpisodeWatched(
        session: XtreamSession,
        series: XtreamSeries,
        episode: XtreamEpisode,
        durationMs: Long,
    ) {
        appContext.belvaLinSeriesPlaybackDataStore.edit { prefs ->
            val key = preferenceKey(session)
            val entries = parseEntries(prefs[key]).toMutableList()
            val index = entries.indexOfFirst { it.episodeId == episode.id }
            val existing = entries.getOrNull(index)
            // The duration passed in wins when it is positive; otherwise the stored duration is
            // used, so 0 with a stored 1_800_000 keeps 1_800_000, and with no stored entry it
            // becomes 0.
            val completeDuration = durationMs.takeIf { it > 0L } ?: existing?.durationMs ?: 0L
            val watchedEntry = createEntry(series, episode, completeDuration, completeDuration, watched = true)
            if (index >= 0) entries[index] = watchedEntry else entries += watchedEntry
            prefs[key] = entriesToJson(entries.trimEntries())
        }
    }

    suspend fun markSeriesWatched(
        session: XtreamSession,
        series: XtreamSeries,
        episodes: List<XtreamEpisode>,
    ) {
        // An empty list returns before the edit, so the store is not rewritten.
        if (episodes.isEmpty()) return
        appContext.belvaLinSeriesPlaybackDataStore.edit { prefs ->
            val key = preferenceKey(session)
            val entries = parseEntries(prefs[key]).toMutableList()
            // All episodes are updated in one edit and written once, each replacing its own entry
            // or being appended.
            episodes.forEach { episode ->
                val index = entries.indexOfFirst { it.episodeId == episode.id }
                val existing = entries.getOrNull(index)
                // No duration is passed in, so only a positive stored duration is reused; new
                // entries get 0 and a progressFraction of 0.
                val completeDuration = existing?.durationMs?.takeIf { it > 0L } ?: 0L
                val watchedEntry = createEntry(series, episode, completeDuration, completeDuration, watched = true)
                if (index >= 0) entries[index] = watchedEntry else entries += watchedEntry
            }
            prefs[key] = entriesToJson(entries.trimEntries())
        }
    }

    suspend fun markSeriesUnwatched(session: XtreamSession, seriesId: String) {
        appContext.belvaLinSeriesPlaybackDataStore.edit { prefs ->
            val key = preferenceKey(session)
            // Only watched entries of the series are removed, so partial progress for its episodes
            // stays. No trimming is done because the list only shrinks.
            val entries = parseEntries(prefs[key]).filterNot { it.seriesId == seriesId && it.watched }
            prefs[key] = entriesToJson(entries)
        }
    }

    suspend fun clearEpisodeProgress(session: XtreamSession, episodeId: String) {
        appContext.belvaLinSeriesPlaybackDataStore.edit { prefs ->
            val key = preferenceKey(session)
            // Removes any entry for the episode, whether watched or partial.
            val entries = parseEntries(prefs[key]).filterNot { it.episodeId == episodeId }
            prefs[key] = entriesToJson(entries)
        }
    }

    // updatedAt is stamped with the current time, which drives the newest-first ordering used by
    // continue-watching and by trimming.
    private fun createEntry(
        series: XtreamSeries,
        episode: XtreamEpisode,
        positionMs: Long,
        durationMs: Long,
        watched: Boolean,
    ): BelvaLinSeriesPlaybackEntry = BelvaLinSeriesPlaybackEntry(
        seriesId = series.id,
        seriesName = series.name,
        seriesCoverUrl = series.coverUrl,
        categoryId = series.categoryId,
        episodeId = episode.id,
        episodeTitle = episode.title,
        seasonNumber = episode.seasonNumber,
        episodeNumber = episode.episodeNumber,
        containerExtension = episode.containerExtension,
        imageUrl = episode.imageUrl,
        positionMs = positionMs,
        durationMs = durationMs,
        watched = watched,
        updatedAt = System.currentTimeMillis(),
    )

    // Keeps only the most recently updated entries.
    private fun List<BelvaLinSeriesPlaybackEntry>.trimEntries(): List<BelvaLinSeriesPlaybackEntry> =
        sortedByDescending { it.updatedAt }
            .take(1000)

    // One snapshot of the data is read with first(). Any exception yields an empty list, so
    // readers see no progress instead of failing.
    private suspend fun loadEntries(session: XtreamSession): List<BelvaLinSeriesPlaybackEntry> = try {
        val prefs = appContext.belvaLinSeriesPlaybackDataStore.data.first()
        parseEntries(prefs[preferenceKey(session)])
    } catch (_: Exception) {
        emptyList()
    }

    // Each account gets its own key, so progress from different servers or users never mixes
    // within the shared file.
    private fun preferenceKey(session: XtreamSession): Preferences.Key<String> =
        stringPreferencesKey("iptv_${session.accountHash()}")

    // Missing optional values are written as JSONObject.NULL, so the key is present and
    // nullableString reads it back as null.
    private fun entriesToJson(entries: List<BelvaLinSeriesPlaybackEntry>): String {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(JSONObject()
                .put("seriesId", entry.seriesId)
                .put("seriesName", entry.seriesName)
                .put("seriesCoverUrl", entry.seriesCoverUrl ?: JSONObject.NULL)
                .put("categoryId", entry.categoryId)
                .put("episodeId", entry.episodeId)
                .put("episodeTitle", entry.episodeTitle)
                .put("seasonNumber", entry.seasonNumber)
                .put("episodeNumber", entry.episodeNumber)
                .put("containerExtension", entry.containerExtension ?: JSONObject.NULL)
                .put("imageUrl", entry.imageUrl ?: JSONObject.NULL)
                .put("positionMs", entry.positionMs)
                .put("durationMs", entry.durationMs)
                .put("watched", entry.watched)
                .put("updatedAt", entry.updatedAt))
        }
        return array.toString()
    }

    private fun parseEntries(json: String?): List<BelvaLinSeriesPlaybackEntry> {
        // A missing or blank value means no entries yet.
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            val entries = mutableListOf<BelvaLinSeriesPlaybackEntry>()
            for (i in 0 until array.length()) {
                // Elements that are not objects, or lack a usable seriesId or episodeId, are
                // skipped; other missing fields fall back to "Series", "Episode", empty, 0 or
                // false.
                val item = array.optJSONObject(i) ?: continue
                val seriesId = item.optString("seriesId").cleanOrNull() ?: continue
                val episodeId = item.optString("episodeId").cleanOrNull() ?: continue
                entries += BelvaLinSeriesPlaybackEntry(
                    seriesId = seriesId,
                    seriesName = item.optString("seriesName").cleanOrNull() ?: "Series",
                    seriesCoverUrl = item.nullableString("seriesCoverUrl"),
                    categoryId = item.optString("categoryId").cleanOrNull().orEmpty(),
                    episodeId = episodeId,
                    episodeTitle = item.optString("episodeTitle").cleanOrNull() ?: "Episode",
                    seasonNumber = item.optInt("seasonNumber", 0),
                    episodeNumber = item.optInt("episodeNumber", 0),
                    containerExtension = item.nullableString("containerExtension"),
                    imageUrl = item.nullableString("imageUrl"),
                    positionMs = item.optLong("positionMs", 0L),
                    durationMs = item.optLong("durationMs", 0L),
                    watched = item.optBoolean("watched", false),
                    updatedAt = item.optLong("updatedAt", 0L),
                )
            }
            entries
        } catch (_: Exception) {
            emptyList()
        }
    }

    // An absent key, a JSON null, a blank value or the text "null" all come back as null.
    private fun JSONObject.nullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).cleanOrNull() else null

    // Trims the text and rejects blank values and the word "null" in any case, because optString
    // returns text rather than null.
    private fun String?.cleanOrNull(): String? = this
        ?.trim()
        ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

    // SHA-256 of the normalized server URL and user name, as lowercase hex.
    private fun XtreamSession.accountHash(): String {
        // A trailing slash and surrounding spaces are removed, so "x/" and "x" with the same user
        // produce the same hash and the same key.
        val source = "${serverUrl.trim().trimEnd('/')}|${username.trim()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        // Masking with 0xff keeps negative bytes in 0..255, so each byte becomes exactly two hex
        // digits and the 32-byte digest becomes 64 characters.
        return digest.joinToString("") { value -> "%02x".format(value.toInt() and 0xff) }
    }
}

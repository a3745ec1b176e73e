/*
 * Keeps one watchlist per profile in DataStore, stored as a JSON array string under a key built
 * from a SHA-256 digest of the profile id. observe maps each preference snapshot through parse on
 * the Default dispatcher. setSaved checks the entry, then inside one edit transaction parses the
 * stored list, adds, replaces or removes the entry by key, and writes the whole list back. Both
 * paths share parse, so reads and writes see the same filtered, de-duplicated list.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

internal class BelvaLinWatchlistStore(context: Context) {
    private val dataStore = context.applicationContext.watchlistDataStore

    fun observe(profileId: String?): Flow<List<BelvaLinWatchlistEntry>> {
        val key = key(profileId)
        return dataStore.data.map { parse(it[key]) }.flowOn(Dispatchers.Default)
    }

    suspend fun setSaved(
        profileId: String?,
        entry: BelvaLinWatchlistEntry,
        saved: Boolean
    ) {
        // The source key must be 64 lowercase hex characters, the shape watchlistDigest produces.
        require(Regex("[0-9a-f]{64}").matches(entry.sourceKey)) { "This source is unavailable." }
        require(entry.mediaId.isNotBlank() && entry.mediaId.length <= 256) { "This title is unavailable." }
        require(entry.title.isNotBlank() && entry.title.length <= 512) { "This title is unavailable." }
        dataStore.edit { preferences ->
            val preferenceKey = key(profileId)
            val current = parse(preferences[preferenceKey])
            val existing = current.firstOrNull { it.key == entry.key }
            val updated = when {
                !saved -> current.filterNot { it.key == entry.key }
                // Replacing keeps the stored savedAt and position, so saving a title again
                // refreshes its fields without moving it.
                existing != null -> current.map {
                    if (it.key == entry.key) entry.copy(savedAt = it.savedAt) else it
                }

                // The 1,000 cap matches parse's read limit. It is checked only for new titles, so
                // updates and removals still work on a full list; throwing inside edit leaves the
                // stored data unchanged.
                current.size >= 1_000 -> throw IllegalArgumentException(
                    "Your watchlist is full. Remove a title before saving another."
                )

                else -> listOf(entry) + current
            }
            // The year is written only if it is four digits starting with 1 or 2; otherwise the
            // null value leaves it out.
            preferences[preferenceKey] = JSONArray().apply {
                updated.forEach { item ->
                    put(
                        JSONObject()
                            .put("source", item.sourceKey)
                            .put("sourceName", item.sourceName.take(64))
                            .put("kind", item.kind.name)
                            .put("", item.mediaId)
                            .put("title", item.title)
                            .put("year", item.year?.takeIf { it.matches(Regex("[12][0-9]{3}")) })
                            .put("savedAt", item.savedAt)
                    )
                }
            }.toString()
        }
    }

    // Drops invalid entries and keeps only the first entry per key.
    private fun parse(raw: String?): List<BelvaLinWatchlistEntry> {
        if (raw == null) return emptyList()
        // Malformed JSON throws here and is not caught, so the error reaches the collector or the
        // caller of edit.
        val array = JSONArray(raw)
        val seen = HashSet<String>()
        // Only the first 1,000 elements are read. Bad items are skipped silently rather than
        // failing the whole list.
        return (0 until array.length().coerceAtMost(1_000)).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val sourceKey = item.optString("source")
            val kind = BelvaLinWatchlistKind.entries.find {
                it.name == item.optString("kind")
            } ?: return@mapNotNull null
            val mediaId = item.optString("")
            val title = item.optString("title")
            if (
                !Regex("[0-9a-f]{64}").matches(sourceKey) ||
                mediaId.isBlank() || mediaId.length > 256 ||
                title.isBlank()
            ) return@mapNotNull null
            BelvaLinWatchlistEntry(
                sourceKey = sourceKey,
                sourceName = item.optString("sourceName").take(64),
                kind = kind,
                mediaId = mediaId,
                title = title.take(512),
                year = item.optString("year").takeIf { it.matches(Regex("[12][0-9]{3}")) },
                savedAt = item.optLong("savedAt")
            ).takeIf { seen.add(it.key) }
        }
    }

    /**
     * orEmpty makes a null profile share the key of an empty profile id.
     */
    private fun key(profileId: String?) =
        stringPreferencesKey("items_" + watchlistDigest(profileId.orEmpty()))
}

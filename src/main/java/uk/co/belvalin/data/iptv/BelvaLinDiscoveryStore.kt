/*
 * Persists each profile's liked and hidden discovery choices as one JSON string in a Preferences
 * DataStore. Each profile gets its own key from a SHA-256 digest of its name. `observe` parses
 * that key on every store emission, `choose` reads, updates and rewrites it inside one edit
 * transaction, and `reset` deletes it. Writing caps liked entries at 40 and hidden keys at 1,000,
 * and parsing applies the same caps and drops malformed entries.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate yields one DataStore per process for this file name, so every store instance shares
 * it.
 */
private val Context.discoveryDataStore by preferencesDataStore("belvalin_discovery")

class BelvaLinDiscoveryStore(context: Context) {
    // The application context keeps the store from holding a shorter-lived context.
    private val store = context.applicationContext.discoveryDataStore

    // Preferences key per profile, derived from the SHA-256 hex digest of the profile name
    internal fun key(profile: String?): Preferences.Key<String> {
        // A null profile hashes like an empty name, so the two share one key.
        val digest = MessageDigest.getInstance("SHA-256").digest(profile.orEmpty().toByteArray())
        // Masking with 255 makes each signed byte print as exactly two hex digits, 64 in all.
        return stringPreferencesKey("choices_${digest.joinToString("") { "%02x".format(it.toInt() and 255) } }")
    }

    fun observe(profile: String?): Flow<BelvaLinDiscoveryPreferences> =
        store.data.map { parse(it[key(profile)]) }.flowOn(Dispatchers.Default)

    suspend fun choose(profile: String?, item: BelvaLinWatchlistEntry, like: Boolean) {
        // Throws IllegalArgumentException unless the source key is 64 lowercase hex characters and
        // the id is non-blank and at most 256 characters, matching what `parse` accepts.
        require(item.sourceKey.matches(Regex("[0-9a-f]{64}")) && item.mediaId.isNotBlank() && item.mediaId.length <= 256)
        store.edit {
            val current = parse(it[key(profile)])
            // Liking moves the item to the front without duplicates, e.g. liked [A, B] plus B
            // gives [B, A]; unliking just removes it.
            val liked = (if (like) listOf(item) else emptyList()) + current.liked.filterNot { c -> c.key == item.key }
            // Removing before re-adding moves a disliked key to the end of the ordered set, so
            // `takeLast` keeps it as newest.
            val hidden = if (like) current.hidden - item.key else (current.hidden - item.key) + item.key
            it[key(profile)] = JSONObject()
                .put("liked", JSONArray().apply { liked.take(40).forEach { c -> put(JSONObject().put("source", c.sourceKey).put("kind", c.kind.name).put("id", c.mediaId).put("title", c.title.take(512)).put("sourceName", c.sourceName.take(64)).put("year", c.year)) } })
                .put("hidden", JSONArray(hidden.toList().takeLast(1_000)))
                .toString()
        }
    }

    suspend fun reset(profile: String?) {
        store.edit { it.remove(key(profile)) }
    }

    internal fun parse(raw: String?): BelvaLinDiscoveryPreferences {
        // A missing key yields default preferences, which is also what `reset` leads to.
        if (raw == null) return BelvaLinDiscoveryPreferences()
        val json = JSONObject(raw)
        val likedArray = json.optJSONArray("liked") ?: JSONArray()
        val hiddenArray = json.optJSONArray("hidden") ?: JSONArray()
        // Only the first 40 entries are read, and entries that are not objects, have an unknown
        // kind, or have an invalid source, id or title are skipped.
        val liked = (0 until minOf(likedArray.length(), 40)).mapNotNull { index ->
            val item = likedArray.optJSONObject(index) ?: return@mapNotNull null
            val kind = BelvaLinWatchlistKind.entries.firstOrNull { it.name == item.optString("kind") } ?: return@mapNotNull null
            val sourceKey = item.optString("source")
            val id = item.optString("id")
            val title = item.optString("title")
            if (!sourceKey.matches(Regex("[0-9a-f]{64}")) || id.isBlank() || id.length > 256 || title.isBlank()) {
                return@mapNotNull null
            }
            BelvaLinWatchlistEntry(
                sourceKey,
                item.optString("sourceName").take(64),
                kind,
                id,
                title.take(512),
                item.optString("year").takeIf { it.matches(Regex("[12][0-9]{3}")) }
            )
        }
        // Hidden keys outside 65 to 400 characters are dropped, and stored order is kept.
        val hidden =
            (0 until minOf(hiddenArray.length(), 1_000)).mapNotNull { hiddenArray.optString(it).takeIf { value -> value.length in 65..400 } }.toSet()
        return BelvaLinDiscoveryPreferences(liked, hidden)
    }
}

/*
 * Keeps programme reminders as one JSON array string under a single DataStore preferences key and
 * exposes them as a flow or a one-shot load. Every change goes through edit, which parses the
 * stored array, applies a transform and writes the encoded result back inside one DataStore edit,
 * so each read-modify-write happens as a unit. save checks the channel and programme, drops
 * expired entries and then either updates a matching reminder or adds a new one. claimNotification
 * sets the notified flag once, and parse throws on malformed or oversized data.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class BelvaLinProgrammeReminderStore(context: Context) {
    private val dataStore = context.applicationContext.programmeReminderDataStore
    private val items = stringPreferencesKey("items_v1")

    fun observe(): Flow<List<BelvaLinProgrammeReminder>> =
        dataStore.data
            .map { parse(it[items]) }
            .flowOn(Dispatchers.Default)

    /**
     * Returns the list as currently stored; a parse failure surfaces here as an exception.
     */
    suspend fun load(): List<BelvaLinProgrammeReminder> = observe().first()

    suspend fun save(
        session: XtreamSession,
        profileId: String?,
        stream: XtreamStream,
        programme: XtreamEpgProgramme,
        nowSeconds: Long = System.currentTimeMillis() / 1_000L,
    ): BelvaLinProgrammeReminder {
        require(stream.id.isNotBlank() && stream.id.length <= 256 && stream.name.isNotBlank() && stream.name.length <= 512) { "This channel is unavailable." }
        require(programme.title.isNotBlank() && programme.title.length <= 512) { "This programme is unavailable." }
        // With nowSeconds = 1000, start must fall in (1000, 605800]; a programme starting exactly
        // now is rejected.
        require(
            programme.startEpochSeconds > nowSeconds &&
                programme.startEpochSeconds <= nowSeconds + 7 * 24 * 60 * 60L,
        ) { "Choose a programme starting within the next seven days." }
        require(
            programme.endEpochSeconds > programme.startEpochSeconds &&
                programme.endEpochSeconds - programme.startEpochSeconds <= 7 * 24 * 60 * 60L,
        ) { "This programme has no valid end time." }
        val source = belvaLinReminderSource(session)
        // edit returns nothing, so the lambda records the built reminder here; the checkNotNull
        // holds because the transform either assigns it or throws first.
        var saved: BelvaLinProgrammeReminder? = null
        edit { values ->
            // Expired reminders are dropped before the new one is added.
            val retained = values.filter { it.endEpochSeconds > nowSeconds }
            // A match keeps its id and notified flag, so saving the same programme again replaces
            // the entry instead of duplicating it.
            val existing = retained.firstOrNull { it.isVisibleTo(source, profileId) && it.matches(stream, programme) }
            // Only unexpired entries count, and replacing an existing match is allowed even at
            // 100, which keeps the stored list within the cap that parse enforces.
            require(existing != null || retained.size < 100) { "You can save up to 100 programme reminders." }
            BelvaLinProgrammeReminder(
                id = existing?.id ?: UUID.randomUUID().toString(),
                sourceKey = source,
                profileId = profileId,
                channelId = stream.id,
                channelName = stream.name,
                categoryId = stream.categoryId,
                title = programme.title,
                description = programme.description.take(6_000),
                startEpochSeconds = programme.startEpochSeconds,
                endEpochSeconds = programme.endEpochSeconds,
                notified = existing?.notified ?: false,
            ).let { reminder ->
                saved = reminder
                (retained.filterNot { it.id == reminder.id } + reminder)
                    .sortedBy(BelvaLinProgrammeReminder::startEpochSeconds)
            }
        }
        return checkNotNull(saved)
    }

    suspend fun remove(id: String) {
        edit { values -> values.filterNot { it.id == id } }
    }

    /**
     * The flag flips only when the id matches, the reminder is due and it was not already
     * notified, so a second call for the same reminder returns null.
     */
    suspend fun claimNotification(id: String, nowSeconds: Long): BelvaLinProgrammeReminder? {
        var claimed: BelvaLinProgrammeReminder? = null
        edit { values ->
            values.map { value ->
                if (value.id == id && !value.notified && value.isDue(nowSeconds)) {
                    claimed = value
                    value.copy(notified = true)
                } else {
                    value
                }
            }
        }
        return claimed
    }

    private suspend fun edit(
        transform: (List<BelvaLinProgrammeReminder>) -> List<BelvaLinProgrammeReminder>,
    ) {
        // The transform sees the freshly read list rather than a cached one, and an exception
        // thrown inside it leaves the stored value unchanged.
        dataStore.edit { preferences ->
            preferences[items] = encode(transform(parse(preferences[items])))
        }
    }

    /**
     * A null profileId is written as JSON null, so the isNull check in parse reads it back as null
     * rather than as a string.
     */
    private fun encode(values: List<BelvaLinProgrammeReminder>): String = JSONArray().apply {
        values.forEach { value ->
            put(
                JSONObject()
                    .put("id", value.id)
                    .put("source", value.sourceKey)
                    .put("profile", value.profileId ?: JSONObject.NULL)
                    .put("channel", value.channelId)
                    .put("channelName", value.channelName)
                    .put("category", value.categoryId)
                    .put("title", value.title)
                    .put("description", value.description)
                    .put("start", value.startEpochSeconds)
                    .put("end", value.endEpochSeconds)
                    .put("notified", value.notified),
            )
        }
    }.toString()

    private fun parse(raw: String?): List<BelvaLinProgrammeReminder> {
        val array = JSONArray(raw ?: "[]")
        // More than 100 entries throws, which fails observe, load and every edit until the stored
        // value changes.
        require(array.length() <= 100) { "The reminder list could not be loaded." }
        // When ids repeat, distinctBy keeps the first occurrence; the result is then ordered by
        // start time, the same order save writes.
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val source = item.getString("source")
            val start = item.getLong("start")
            val end = item.getLong("end")
            // The source key must be a lowercase hex digest and the time range must be positive.
            require(source.matches(Regex("[0-9a-f]{64}")) && end > start)
            BelvaLinProgrammeReminder(
                id = item.getString("id"),
                sourceKey = source,
                profileId = item.run { if (isNull("profile")) null else getString("profile") },
                channelId = item.getString("channel"),
                channelName = item.getString("channelName"),
                categoryId = item.getString("category"),
                title = item.getString("title"),
                description = item.optString("description"),
                startEpochSeconds = start,
                endEpochSeconds = end,
                notified = item.optBoolean("notified"),
            )
        }.distinctBy(BelvaLinProgrammeReminder::id).sortedBy(BelvaLinProgrammeReminder::startEpochSeconds)
    }
}

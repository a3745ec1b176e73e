/*
 * Keeps the recording library as one JSON array string under a single preferences key and converts
 * it to and from BelvaLinRecording lists. Reads parse the stored string through observe or load.
 * Every write goes through mutate, which parses, applies a list transform and re-encodes inside
 * one DataStore edit. begin and parse together cap the library at 200 entries.
 */
package uk.co.belvalin.recordings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class BelvaLinRecordingStore(context: Context) {
    private val data = context.applicationContext.recordingDataStore
    private val key = stringPreferencesKey("items_v1")

    /**
     * Because flowOn applies to the upstream map, parsing runs on Dispatchers.Default, and each
     * stored change emits a freshly parsed list.
     */
    fun observe(): Flow<List<BelvaLinRecording>> =
        data.data.map { parse(it[key]) }.flowOn(Dispatchers.Default)

    /**
     * Takes only the current snapshot and then stops collecting.
     */
    suspend fun load(): List<BelvaLinRecording> = observe().first()

    /**
     * Worked window: start 1000 and stop 15400 last 14400 seconds and pass, but stop 15401 throws
     * IllegalArgumentException before the store is touched.
     */
    suspend fun begin(entry: BelvaLinRecording) {
        // A recording must end after it starts and last at most four hours.
        require(entry.stopSeconds > entry.startedSeconds &&
            entry.stopSeconds - entry.startedSeconds <= 14400L)
        mutate { current ->
            require(current.none { it.state == "recording" }) {
                "A recording is already running. Stop it before starting another."
            }
            // Requiring fewer than 200 entries leaves at most 200 after adding one, the limit
            // parse enforces. A failed require aborts the edit, so nothing is written.
            require(current.size < 200) {
                "Your recording library is full. Delete an entry before recording again."
            }
            current + entry
        }
    }

    /**
     * Every entry whose id matches is transformed. An unknown id rewrites the list unchanged.
     */
    suspend fun update(
        id: String,
        transform: (BelvaLinRecording) -> BelvaLinRecording,
    ) = mutate { current -> current.map { if (it.id == id) transform(it) else it } }

    /**
     * Drops all entries with that id, and a missing id is not an error.
     */
    suspend fun remove(id: String) = mutate { current -> current.filterNot { it.id == id } }

    /** Marks every running recording other than [activeId] as partial or failed. */
    suspend fun recoverInterrupted(activeId: String?) = mutate { current ->
        current.map { recording ->
            if (
                recording.state == "recording" &&
                recording.id != activeId
            ) {
                // A null activeId marks every running entry. Any saved bytes make it partial, and
                // zero bytes make it failed.
                recording.copy(
                    state = if (recording.bytes > 0) "partial" else "failed",
                    message = "Recording was interrupted. Any saved video has been kept.",
                )
            } else {
                recording
            }
        }
    }

    private suspend fun mutate(
        transform: (List<BelvaLinRecording>) -> List<BelvaLinRecording>,
    ) {
        // Reading, transforming and writing inside one edit lets DataStore serialize concurrent
        // mutations, so the checks in begin see the list they extend.
        data.edit { it[key] = encode(transform(parse(it[key]))) }
    }

    /**
     * Nullable fields are written as JSONObject.NULL so that parse's isNull checks read them back
     * as null. The keys here must match the ones parse reads.
     */
    private fun encode(entries: List<BelvaLinRecording>): String = JSONArray().apply {
        entries.forEach { entry ->
            put(JSONObject()
                .put("id", entry.id)
                .put("source", entry.sourceKey)
                .put("profile", entry.profileId ?: JSONObject.NULL)
                .put("channel", entry.channelId)
                .put("channelName", entry.channelName)
                .put("category", entry.categoryId)
                .put("title", entry.title)
                .put("start", entry.startedSeconds)
                .put("stop", entry.stopSeconds)
                .put("state", entry.state)
                .put("uri", entry.uri ?: JSONObject.NULL)
                .put("bytes", entry.bytes)
                .put("duration", entry.durationSeconds)
                .put("message", entry.message ?: JSONObject.NULL))
        }
    }.toString()

    private fun parse(raw: String?): List<BelvaLinRecording> {
        val array = JSONArray(raw ?: "[]")
        // Absent data parses as an empty list, while more than 200 stored entries throws instead.
        require(array.length() <= 200)
        // Required keys use getString or getLong, which throw when the key is missing, while bytes
        // and duration fall back to 0.
        return List(array.length()) { index ->
            array.getJSONObject(index).let { item ->
                BelvaLinRecording(
                    id = item.getString("id"),
                    sourceKey = item.getString("source"),
                    profileId = if (item.isNull("profile")) null else item.getString("profile"),
                    channelId = item.getString("channel"),
                    channelName = item.getString("channelName"),
                    categoryId = item.getString("category"),
                    title = item.getString("title"),
                    startedSeconds = item.getLong("start"),
                    stopSeconds = item.getLong("stop"),
                    state = item.getString("state"),
                    uri = if (item.isNull("uri")) null else item.getString("uri"),
                    bytes = item.optLong("bytes", 0L),
                    durationSeconds = item.optLong("duration", 0L),
                    message = if (item.isNull("message")) null else item.getString("message"),
                )
            }
        }
    }
}

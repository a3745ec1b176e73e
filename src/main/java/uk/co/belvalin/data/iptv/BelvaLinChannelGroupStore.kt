/*
 * Keeps user-defined channel groups as one JSON array string per server, username and profile in a
 * preferences DataStore. Each write runs through update, which parses the stored array inside one
 * DataStore edit, applies a list transformation and writes the serialised result back. Failed
 * require checks throw IllegalArgumentException with a user-facing message, which aborts the edit
 * so nothing is written. Reads go through parse, which drops bad entries or falls back to an empty
 * list.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

class BelvaLinChannelGroupStore(context: Context) {
    private val context = context.applicationContext

    // Groups are stored per server, user and profile under a hashed preference key.
    private fun key(session: XtreamSession, profileId: String?) =
        stringPreferencesKey(
            "groups_" + MessageDigest.getInstance("SHA-256")
                .digest(
                    (
                        session.serverUrl.trim().trimEnd('/') + "|" +
                            session.username.trim() + "|" +
                            profileId.orEmpty()
                        ).toByteArray()
                )
                .joinToString("") { "%02x".format(it.toInt() and 255) }
        )

    /**
     * Reads a single snapshot and does not follow later changes.
     */
    suspend fun load(session: XtreamSession, profileId: String?) =
        parse(context.channelGroupsDataStore.data.first()[key(session, profileId)])

    suspend fun create(
        session: XtreamSession,
        profileId: String?,
        name: String,
        channelId: String? = null
    ) = update(session, profileId) { groups ->
        require(groups.size < 32) { "You can create up to 32 channel groups." }
        val safeName = validateName(name, groups)
        groups + BelvaLinChannelGroup(
            id = "__belvalin_channel_group__" + UUID.randomUUID(),
            name = safeName,
            channelIds = listOfNotNull(channelId?.takeIf(String::isNotBlank))
        )
    }

    suspend fun rename(session: XtreamSession, profileId: String?, id: String, name: String) =
        update(session, profileId) { groups ->
            val safeName = validateName(name, groups.filterNot { it.id == id })
            groups.map { if (it.id == id) it.copy(name = safeName) else it }
        }

    suspend fun delete(session: XtreamSession, profileId: String?, id: String) =
        update(session, profileId) { groups -> groups.filterNot { it.id == id } }

    suspend fun toggleChannel(
        session: XtreamSession,
        profileId: String?,
        id: String,
        channelId: String
    ) = update(session, profileId) { groups ->
        groups.map { group ->
            if (group.id != id) return@map group
            // This runs only for the matching group, so an unknown id returns the list unchanged
            // without this error.
            require(channelId.isNotBlank()) { "This channel is unavailable." }
            group.copy(
                channelIds = if (channelId in group.channelIds) {
                    group.channelIds - channelId
                } else {
                    // Only adding is capped, and the limit matches the per-group cap in parse.
                    require(group.channelIds.size < 5000) { "This group is full." }
                    group.channelIds + channelId
                }
            )
        }
    }

    suspend fun moveGroup(session: XtreamSession, profileId: String?, id: String, direction: Int) =
        update(session, profileId) { groups -> groups.move(groups.indexOfFirst { it.id == id }, direction) }

    suspend fun moveChannel(
        session: XtreamSession,
        profileId: String?,
        id: String,
        channelId: String,
        direction: Int
    ) = update(session, profileId) { groups ->
        groups.map {
            if (it.id == id) it.copy(channelIds = it.channelIds.move(it.channelIds.indexOf(channelId), direction)) else it
        }
    }

    private suspend fun update(
        session: XtreamSession,
        profileId: String?,
        block: (List<BelvaLinChannelGroup>) -> List<BelvaLinChannelGroup>
    ): List<BelvaLinChannelGroup> {
        // This is assigned inside the edit lambda and returned once the edit has committed.
        var result = emptyList<BelvaLinChannelGroup>()
        context.channelGroupsDataStore.edit { preferences ->
            val preferenceKey = key(session, profileId)
            // Parsing inside edit works on the latest stored value, so concurrent updates apply in
            // sequence rather than overwriting each other.
            result = block(parse(preferences[preferenceKey]))
            preferences[preferenceKey] = JSONArray().also { array ->
                result.forEach { group ->
                    array.put(
                        JSONObject()
                            .put("id", group.id)
                            .put("name", group.name)
                            .put("channels", JSONArray(group.channelIds))
                    )
                }
            }.toString()
        }
        return result
    }

    private fun validateName(name: String, groups: List<BelvaLinChannelGroup>): String {
        // For example, "  Kids   TV " becomes "Kids TV".
        val cleanName = name.trim().replace(Regex("\\s+"), " ")
        require(cleanName.isNotBlank()) { "Enter a group name." }
        require(cleanName.length <= 48) { "Use 48 characters or fewer." }
        require(groups.none { it.name.equals(cleanName, ignoreCase = true) }) {
            "A group with this name already exists."
        }
        return cleanName
    }

    private fun <T> List<T>.move(index: Int, direction: Int): List<T> {
        if (index !in indices) return this
        // Direction is clamped to one step. For [a, b, c], moving index 1 by +1 removes b to give
        // [a, c], then inserts it at 2 to give [a, c, b]. Moving past either end leaves the list
        // unchanged.
        val destination = index + direction.coerceIn(-1, 1)
        if (destination !in indices) return this
        return toMutableList().apply { add(destination, removeAt(index)) }
    }

    private fun parse(raw: String?): List<BelvaLinChannelGroup> = try {
        val array = JSONArray(raw ?: "[]")
        buildList {
            // Only the first 32 raw entries are examined, and skipped entries still count toward
            // that cap.
            repeat(minOf(array.length(), 32)) { index ->
                val item = array.optJSONObject(index) ?: return@repeat
                val id = item.optString("id")
                val name = item.optString("name").trim().take(48)
                // An entry is skipped if its id fails isGroup, its name is blank after trimming,
                // or its id repeats an earlier entry.
                if (!BelvaLinChannelGroup.isGroup(id) || name.isBlank() || any { it.id == id }) return@repeat
                val channels = item.optJSONArray("channels") ?: JSONArray()
                add(
                    BelvaLinChannelGroup(
                        id = id,
                        name = name,
                        channelIds = buildList {
                            // The 5000 cap applies to raw entries, before blanks are dropped and
                            // duplicates removed.
                            repeat(minOf(channels.length(), 5000)) { channelIndex ->
                                channels.optString(channelIndex).takeIf(String::isNotBlank)?.let(::add)
                            }
                        }.distinct()
                    )
                )
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the catch-all below does not swallow it.
        throw e
    } catch (e: Exception) {
        // With malformed JSON the next update writes back only what its block builds from an empty
        // list.
        emptyList()
    }
}

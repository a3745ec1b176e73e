/*
 * Keeps VPN profiles in a Preferences DataStore as one JSON array string, with the active id under
 * its own key. Reads parse the current snapshot. Every change goes through update, which parses
 * inside the DataStore edit, applies a pure state change and writes both keys back. Parsing is
 * lenient, so bad or partial JSON yields fewer profiles rather than an exception.
 */
package uk.co.belvalin.data.vpn

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * The property delegate gives a single DataStore for this name, shared by every store instance.
 */
private val Context.belvaLinVpnProfileDataStore: DataStore<Preferences> by preferencesDataStore(name = "belvalin_vpn_profiles")

/**
 * Saved OpenVPN profiles and the id of the active one. Every change returns the state as stored,
 * so callers can replace their copy with it.
 */
class BelvaLinVpnProfileStore(context: Context) {

    // The application context is kept so the store does not hold a shorter-lived context alive.
    private val appContext = context.applicationContext

    // Only the first emitted snapshot is taken, so later changes are not observed. Callers must
    // reload or use the returned states.
    suspend fun loadState(): BelvaLinVpnStoredState =
        parseState(appContext.belvaLinVpnProfileDataStore.data.first())

    /**
     * A profile with the same id replaces the stored one in place; a new id is appended.
     */
    suspend fun saveProfile(profile: BelvaLinVpnProfile, makeActive: Boolean = false): BelvaLinVpnStoredState =
        update { state ->
            val profiles = if (state.profiles.any { it.id == profile.id }) {
                // Mapping keeps the list order, so editing a profile does not move it.
                state.profiles.map { if (it.id == profile.id) profile else it }
            } else {
                state.profiles + profile
            }
            state.copy(
                profiles = profiles,
                activeProfileId = if (makeActive) profile.id else state.activeProfileId,
            )
        }

    /** Unknown ids are ignored and the stored state is returned unchanged. */
    suspend fun setActiveProfile(profileId: String): BelvaLinVpnStoredState =
        update { state ->
            if (state.profiles.none { it.id == profileId }) state else state.copy(activeProfileId = profileId)
        }

    /** Deleting the active profile leaves no profile active. */
    suspend fun deleteProfile(profileId: String): BelvaLinVpnStoredState =
        update { state ->
            state.copy(
                profiles = state.profiles.filterNot { it.id == profileId },
                activeProfileId = state.activeProfileId.takeUnless { it == profileId },
            )
        }

    // The change runs inside edit, so parsing, changing and writing act on the latest stored value
    // as one step. The result is captured in updated because edit itself returns Preferences. A
    // change that returns the state unchanged still rewrites both keys with the same values.
    private suspend fun update(change: (BelvaLinVpnStoredState) -> BelvaLinVpnStoredState): BelvaLinVpnStoredState {
        var updated = BelvaLinVpnStoredState()
        appContext.belvaLinVpnProfileDataStore.edit { preferences ->
            updated = change(parseState(preferences))
            preferences[KEY_PROFILES_JSON] = profilesToJson(updated.profiles)
            val activeId = updated.activeProfileId
            // A null active id removes the key rather than storing an empty string. parseState
            // also reads a blank stored id as none.
            if (activeId == null) preferences.remove(KEY_ACTIVE_PROFILE_ID) else preferences[KEY_ACTIVE_PROFILE_ID] = activeId
        }
        return updated
    }

    private fun parseState(preferences: Preferences): BelvaLinVpnStoredState =
        BelvaLinVpnStoredState(
            profiles = parseProfiles(preferences[KEY_PROFILES_JSON]),
            activeProfileId = preferences[KEY_ACTIVE_PROFILE_ID]?.takeIf { it.isNotBlank() },
        )

    // The key names written here must match those read in parseProfiles.
    private fun profilesToJson(profiles: List<BelvaLinVpnProfile>): String {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("ovpnConfig", profile.ovpnConfig)
                    .put("sourceLabel", profile.sourceLabel)
                    .put("username", profile.username)
                    .put("password", profile.password)
                    .put("autoConnect", profile.autoConnect)
                    .put("connectBeforeIptv", profile.connectBeforeIptv)
                    .put("allowLocalLan", profile.allowLocalLan),
            )
        }
        return array.toString()
    }

    /**
     * Malformed JSON reads as no profiles; entries without an id or config are skipped one at a
     * time. The saved id is kept, since a profile built without one gets a fresh random id.
     */
    private fun parseProfiles(value: String?): List<BelvaLinVpnProfile> {
        if (value.isNullOrBlank()) return emptyList()
        // JSONArray throws on malformed text, and runCatching turns that into an empty list.
        val array = runCatching { JSONArray(value) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val json = array.optJSONObject(index) ?: return@mapNotNull null
            val id = json.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val config = json.optString("ovpnConfig").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            BelvaLinVpnProfile(
                id = id,
                name = json.optString("name"),
                ovpnConfig = config,
                sourceLabel = json.optString("sourceLabel"),
                username = json.optString("username"),
                password = json.optString("password"),
                autoConnect = json.optBoolean("autoConnect", false),
                connectBeforeIptv = json.optBoolean("connectBeforeIptv", true),
                allowLocalLan = json.optBoolean("allowLocalLan", true),
            )
        }
    }

    // These key names are the stored format, so renaming them leaves previously saved data unread.
    private companion object {
        val KEY_PROFILES_JSON = stringPreferencesKey("profiles_json")
        val KEY_ACTIVE_PROFILE_ID = stringPreferencesKey("active_profile_id")
    }
}

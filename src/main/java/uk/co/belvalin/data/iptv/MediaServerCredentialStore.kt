package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * One DataStore per process for this file name; the delegate keeps it a single instance.
 */
private val Context.mediaServerCredentialDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "media_server_credentials",
)

/**
 * The signed-in Media Server session, kept so the next launch reconnects without asking again.
 * There is one session at a time: saving replaces the previous one.
 */
class MediaServerCredentialStore(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Null when nothing is saved, or when the saved value no longer reads as a session (for
     * example a provider this build does not know), so the app simply asks to sign in again.
     */
    suspend fun loadSession(): MediaServerSession? {
        val raw = appContext.mediaServerCredentialDataStore.data.first()[KEY_SESSION] ?: return null
        return runCatching { parseSession(JSONObject(raw)) }.getOrNull()
    }

    suspend fun saveSession(session: MediaServerSession) {
        appContext.mediaServerCredentialDataStore.edit { preferences ->
            preferences[KEY_SESSION] = sessionToJson(session).toString()
        }
    }

    suspend fun clearSession() {
        appContext.mediaServerCredentialDataStore.edit { preferences ->
            preferences.remove(KEY_SESSION)
        }
    }

    // The optional fields are left out when null and read back as null when absent.
    private fun sessionToJson(session: MediaServerSession): JSONObject = JSONObject()
        .put("provider", session.provider.name)
        .put("serverUrl", session.serverUrl)
        .put("userId", session.userId)
        .put("userName", session.userName)
        .put("accessToken", session.accessToken)
        .put("deviceId", session.deviceId)
        .put("serverId", session.serverId)
        .put("accountToken", session.accountToken)
        .put("serverName", session.serverName)

    private fun parseSession(json: JSONObject): MediaServerSession = MediaServerSession(
        provider = MediaServerProviderType.valueOf(json.getString("provider")),
        serverUrl = json.getString("serverUrl"),
        userId = json.getString("userId"),
        userName = json.getString("userName"),
        accessToken = json.getString("accessToken"),
        deviceId = json.getString("deviceId"),
        serverId = json.optionalString("serverId"),
        accountToken = json.optionalString("accountToken"),
        serverName = json.optionalString("serverName"),
    )

    private fun JSONObject.optionalString(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null

    private companion object {
        val KEY_SESSION = stringPreferencesKey("session")
    }
}

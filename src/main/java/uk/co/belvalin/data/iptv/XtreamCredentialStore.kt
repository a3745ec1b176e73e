package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * Preferences file name; renaming it starts a new empty store and leaves saved credentials behind.
 */
private val Context.xtreamCredentialDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "xtream_credentials",
)

private val ACCOUNTS_KEY = stringPreferencesKey("accounts")
private val ACTIVE_ACCOUNT_KEY = stringPreferencesKey("active_account_id")

/**
 * Keeps every saved Xtream login as one JSON array in a Preferences DataStore, with the id of the
 * account last used (the primary account) beside it.
 */
class XtreamCredentialStore(context: Context) {
    private val appContext = context.applicationContext

    /** The primary account: the one last marked as used, or the first saved when none is marked. */
    suspend fun loadCredentials(): StoredXtreamCredentials? {
        val preferences = appContext.xtreamCredentialDataStore.data.first()
        val accounts = parseAccounts(preferences[ACCOUNTS_KEY])
        return accounts.firstOrNull { it.id == preferences[ACTIVE_ACCOUNT_KEY] } ?: accounts.firstOrNull()
    }

    /** Every saved account, in the order they were first saved. */
    suspend fun loadAllCredentials(): List<StoredXtreamCredentials> =
        parseAccounts(appContext.xtreamCredentialDataStore.data.first()[ACCOUNTS_KEY])

    /** The id of the account last marked as used, or null when none is (or it was removed). */
    suspend fun loadActiveAccountId(): String? {
        val preferences = appContext.xtreamCredentialDataStore.data.first()
        val activeId = preferences[ACTIVE_ACCOUNT_KEY] ?: return null
        return activeId.takeIf { id -> parseAccounts(preferences[ACCOUNTS_KEY]).any { it.id == id } }
    }

    /**
     * Saves an account under [accountId], or, without one, under the id of the saved account with
     * the same server and username (a new id when there is none), replacing its fields. With
     * [markUsed] it becomes the primary account. Returns what was stored.
     */
    suspend fun saveCredentials(
        serverUrl: String,
        username: String,
        password: String,
        displayName: String? = null,
        managedProviderId: String? = null,
        managedProviderName: String? = null,
        accountId: String? = null,
        markUsed: Boolean = false,
    ): StoredXtreamCredentials {
        lateinit var saved: StoredXtreamCredentials
        appContext.xtreamCredentialDataStore.edit { preferences ->
            val accounts = parseAccounts(preferences[ACCOUNTS_KEY])
            val id = accountId
                ?: accounts.firstOrNull { it.isSameLogin(serverUrl, username) }?.id
                ?: UUID.randomUUID().toString()
            saved = StoredXtreamCredentials(
                id = id,
                serverUrl = serverUrl.trim().trimEnd('/'),
                username = username.trim(),
                password = password,
                displayName = displayName?.trim()?.takeIf { it.isNotBlank() },
                managedProviderId = managedProviderId?.takeIf { it.isNotBlank() },
                managedProviderName = managedProviderName?.takeIf { it.isNotBlank() },
            )
            // An existing account keeps its place in the list; a new one goes to the end.
            val updated = if (accounts.any { it.id == id }) {
                accounts.map { if (it.id == id) saved else it }
            } else {
                accounts + saved
            }
            preferences[ACCOUNTS_KEY] = accountsToJson(updated)
            if (markUsed) preferences[ACTIVE_ACCOUNT_KEY] = id
        }
        return saved
    }

    /** Removes one account; when it was the primary account, no account is marked until the next use. */
    suspend fun removeCredentials(id: String) {
        appContext.xtreamCredentialDataStore.edit { preferences ->
            preferences[ACCOUNTS_KEY] = accountsToJson(parseAccounts(preferences[ACCOUNTS_KEY]).filterNot { it.id == id })
            if (preferences[ACTIVE_ACCOUNT_KEY] == id) preferences.remove(ACTIVE_ACCOUNT_KEY)
        }
    }

    private fun StoredXtreamCredentials.isSameLogin(serverUrl: String, username: String): Boolean =
        this.serverUrl.trim().trimEnd('/').equals(serverUrl.trim().trimEnd('/'), ignoreCase = true) &&
            this.username.equals(username.trim(), ignoreCase = true)

    private fun accountsToJson(accounts: List<StoredXtreamCredentials>): String {
        val array = JSONArray()
        accounts.forEach { account ->
            array.put(
                JSONObject()
                    .put("id", account.id)
                    .put("serverUrl", account.serverUrl)
                    .put("username", account.username)
                    .put("password", account.password)
                    .put("displayName", account.displayName ?: JSONObject.NULL)
                    .put("managedProviderId", account.managedProviderId ?: JSONObject.NULL)
                    .put("managedProviderName", account.managedProviderName ?: JSONObject.NULL),
            )
        }
        return array.toString()
    }

    // Unreadable JSON reads as no accounts; entries without an id, server or username are skipped.
    private fun parseAccounts(value: String?): List<StoredXtreamCredentials> {
        if (value.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(value)
            buildList {
                for (index in 0 until array.length()) {
                    val json = array.optJSONObject(index) ?: continue
                    val id = json.optString("id").trim()
                    val serverUrl = json.optString("serverUrl").trim()
                    val username = json.optString("username").trim()
                    if (id.isBlank() || serverUrl.isBlank() || username.isBlank()) continue
                    add(
                        StoredXtreamCredentials(
                            id = id,
                            serverUrl = serverUrl,
                            username = username,
                            password = json.optString("password"),
                            displayName = json.nullableString("displayName"),
                            managedProviderId = json.nullableString("managedProviderId"),
                            managedProviderName = json.nullableString("managedProviderName"),
                        ),
                    )
                }
            }.distinctBy { it.id }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun JSONObject.nullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).trim().takeIf { it.isNotBlank() } else null
}

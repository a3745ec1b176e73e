/*
 * Persists a single client identifier in private shared preferences; the first call stores a
 * supplied value or a random UUID, and later calls return it.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class PlexClientIdentifierStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun getOrCreate(preferredValue: String? = null): String {
        // Once a value is stored, any preferredValue passed later is ignored.
        val existing = preferences.getString(KEY_CLIENT_IDENTIFIER, null)?.trim()
        if (!existing.isNullOrBlank()) {
            return existing
        }
        // A null or blank preferred value falls back to a random UUID.
        val resolved = preferredValue?.trim().takeIf { !it.isNullOrBlank() } ?: UUID.randomUUID().toString()
        preferences.edit().putString(KEY_CLIENT_IDENTIFIER, resolved).apply()
        return resolved
    }

    private companion object {
        const val PREFERENCES_NAME = "belvalin_plex_client"
        const val KEY_CLIENT_IDENTIFIER = "client_identifier"
    }
}

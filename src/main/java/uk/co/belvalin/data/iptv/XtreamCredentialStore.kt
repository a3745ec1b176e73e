package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Preferences file name; renaming it starts a new empty store and leaves saved credentials behind.
 */
private val Context.xtreamCredentialDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "xtream_credentials",
)

package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per process for this file name; the delegate keeps it a single instance.
 */
private val Context.mediaServerCredentialDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "media_server_credentials",
)

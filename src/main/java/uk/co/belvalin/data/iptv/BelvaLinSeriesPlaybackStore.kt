package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Separate file "belvalin_series_playback"; DataStore allows one instance per file name per
 * process.
 */
internal val Context.belvaLinSeriesPlaybackDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "belvalin_series_playback")

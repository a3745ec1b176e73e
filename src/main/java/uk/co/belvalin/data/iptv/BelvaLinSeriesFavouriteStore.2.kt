package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Backed by the file named "belvalin_series_favourites"; renaming it starts favourites from empty.
 */
internal val Context.belvaLinSeriesFavouriteDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "belvalin_series_favourites")

/*
 * Gives any Context one shared preferences DataStore named belvalin_recordings, which the
 * recording store reaches through the application context.
 */
@file:JvmName("BelvaLinRecordingStoreKt")

package uk.co.belvalin.recordings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.recordingDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "belvalin_recordings",
)

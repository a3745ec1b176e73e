/*
 * Declares the Context-scoped Preferences DataStore that stores programme reminders.
 */
@file:JvmName("BelvaLinProgrammeReminderStoreKt")

package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared store per process for this file name.
 */
internal val Context.programmeReminderDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "belvalin_programme_reminders",
)

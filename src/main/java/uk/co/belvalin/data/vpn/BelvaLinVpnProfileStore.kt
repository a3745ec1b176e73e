package uk.co.belvalin.data.vpn

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Delegate creates one DataStore per process for this file name; declaring a second delegate with
 * the same name breaks it.
 */
private val Context.belvaLinVpnProfileDataStore: DataStore<Preferences> by preferencesDataStore(name = "belvalin_vpn_profiles")

/*
 * Declares the preferences DataStore named belvalin_channel_groups that holds every group record.
 */
@file:JvmName("BelvaLinChannelGroupStoreKt")

package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.channelGroupsDataStore by preferencesDataStore("belvalin_channel_groups")

/*
 * Stores the chosen live stream format in app-private shared preferences, as the enum constant's
 * name under one key.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import android.content.SharedPreferences

/** Persists local playback preferences. */
class LiveStreamPreferenceStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * A missing or unrecognised stored string falls back to MPEG_TS, so only the exact string
     * "HLS" gives HLS.
     */
    fun loadFormat(): LiveStreamFormat =
        when (preferences.getString(KEY_LIVE_STREAM_FORMAT, null)) {
            LiveStreamFormat.HLS.name -> LiveStreamFormat.HLS
            else -> LiveStreamFormat.MPEG_TS
        }

    fun saveFormat(format: LiveStreamFormat) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so an
        // immediate loadFormat sees it.
        preferences.edit().putString(KEY_LIVE_STREAM_FORMAT, format.name).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "belvalin_playback_preferences"
        const val KEY_LIVE_STREAM_FORMAT = "live_stream_format"
    }
}

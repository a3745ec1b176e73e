/*
 * Sets up an ExoPlayer's audio behaviour and applies the saved audio and subtitle choices from
 * BelvaLinSettingsStore to track selection. Audio handling is fixed in code, while the track
 * choices come from three stored preferences that are read on each call.
 */
package uk.co.belvalin.ui.home

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.BelvaLinSubtitleBehaviour

internal fun configureBelvaLinAudioHandling(
    player: ExoPlayer,
    handleAudio: Boolean = true,
) {
    // Media attributes for movie content; the second argument tells the player whether to manage
    // audio focus itself.
    player.setAudioAttributes(
        AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(),
        handleAudio,
    )
    // Lets the player react when output becomes noisy, such as headphones being unplugged.
    player.setHandleAudioBecomingNoisy(true)
}

internal fun applyBelvaLinTrackPreferences(
    player: Player,
    settingsStore: BelvaLinSettingsStore,
) {
    val audioPreference = settingsStore.loadPreferredAudioLanguage()
    val subtitlePreference = settingsStore.loadPreferredSubtitleLanguage()
    val subtitleBehaviour = settingsStore.loadSubtitleBehaviour()
    // Builds on the current parameters, so constraints set elsewhere are kept and only the fields
    // below change.
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setPreferredAudioLanguage(audioPreference.languageTag)
        .setPreferredTextLanguage(subtitlePreference.languageTag)
        .apply {
            when (subtitleBehaviour) {
                BelvaLinSubtitleBehaviour.AUTO ->
                    setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setPreferredTextRoleFlags(0)
                        .setSelectTextByDefault(false)
                        .setSelectUndeterminedTextLanguage(false)

                // Clears the preferred text language set just above and selects no text by
                // default, leaving subtitle choice to track flags.
                BelvaLinSubtitleBehaviour.FORCED_ONLY ->
                    setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setPreferredTextLanguage(null)
                        .setPreferredTextRoleFlags(0)
                        .setIgnoredTextSelectionFlags(0)
                        .setSelectUndeterminedTextLanguage(false)
                        .setSelectTextByDefault(false)

                // Example: with no saved subtitle language, languageTag == null is true, so text
                // tracks with no language tag may also be chosen.
                BelvaLinSubtitleBehaviour.ALWAYS ->
                    setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setPreferredTextRoleFlags(0)
                        .setSelectTextByDefault(true)
                        .setSelectUndeterminedTextLanguage(subtitlePreference.languageTag == null)

                // Disables the whole text track type, so no subtitles are selected.
                BelvaLinSubtitleBehaviour.OFF ->
                    setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .setPreferredTextRoleFlags(0)
                        .setSelectTextByDefault(false)
            }
        }
        .build()
}

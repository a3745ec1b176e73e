/*
 * Keeps the app's local viewing and layout settings in one private SharedPreferences file, with a
 * load and save pair for each setting. Enum settings are stored by constant name through loadEnum
 * and saveEnum, and any missing or unrecognised value falls back to a default. Numeric settings
 * are checked against an allowed set or clamped to a range on both save and load. Home shortcut
 * and destination orders are stored as comma-joined names, and any entries they lack are appended
 * when read. Visibility is stored as a set of hidden names, and two startup loaders rewrite a
 * legacy stored value the first time they read it.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import android.content.SharedPreferences

/** Small app-level preferences saved locally using SharedPreferences. */
class BelvaLinSettingsStore(context: Context) {
    /**
     * Taken from the application context, so the store never keeps the caller's possibly
     * shorter-lived context; every method reads and writes this one file.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /** Whether the player automatically starts the next episode in a series. */
    fun loadAutoplayNextEpisode(): Boolean {
        // A missing key reads as true, so autoplay is on until the user turns it off.
        return preferences.getBoolean(KEY_AUTOPLAY_NEXT_EPISODE, true)
    }

    /** Saves the next episode autoplay setting. */
    fun saveAutoplayNextEpisode(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_AUTOPLAY_NEXT_EPISODE, enabled).apply()
    }

    /** Preferred audio language, AUTO when unset. */
    fun loadPreferredAudioLanguage(): BelvaLinLanguagePreference {
        return loadEnum(KEY_PREFERRED_AUDIO_LANGUAGE, BelvaLinLanguagePreference.AUTO)
    }

    /** Saves the preferred audio language. */
    fun savePreferredAudioLanguage(language: BelvaLinLanguagePreference) {
        saveEnum(KEY_PREFERRED_AUDIO_LANGUAGE, language)
    }

    /** Preferred subtitle language, AUTO when unset. */
    fun loadPreferredSubtitleLanguage(): BelvaLinLanguagePreference {
        return loadEnum(KEY_PREFERRED_SUBTITLE_LANGUAGE, BelvaLinLanguagePreference.AUTO)
    }

    /** Saves the preferred subtitle language. */
    fun savePreferredSubtitleLanguage(language: BelvaLinLanguagePreference) {
        saveEnum(KEY_PREFERRED_SUBTITLE_LANGUAGE, language)
    }

    /** The subtitle behaviour preference, AUTO when unset. */
    fun loadSubtitleBehaviour(): BelvaLinSubtitleBehaviour {
        return loadEnum(KEY_SUBTITLE_BEHAVIOUR, BelvaLinSubtitleBehaviour.AUTO)
    }

    /** Saves the subtitle behaviour preference. */
    fun saveSubtitleBehaviour(behaviour: BelvaLinSubtitleBehaviour) {
        saveEnum(KEY_SUBTITLE_BEHAVIOUR, behaviour)
    }

    /** Seek interval; unsupported stored values fall back to the default. */
    fun loadSeekIntervalMs(): Long {
        val value = preferences.getLong(KEY_SEEK_INTERVAL_MS, DEFAULT_SEEK_INTERVAL_MS)
        // Only the four listed intervals pass; for example a stored 20_000 reads as 30_000, and a
        // missing key already yields 30_000 through the getLong default.
        return value.takeIf { it in VALID_SEEK_INTERVALS_MS } ?: DEFAULT_SEEK_INTERVAL_MS
    }

    /** Saves a supported forward and rewind seek interval. */
    fun saveSeekIntervalMs(intervalMs: Long) {
        // Saving applies the same check, so 45_000 is stored as 30_000 and the stored value is
        // always a valid interval.
        val interval = intervalMs.takeIf { it in VALID_SEEK_INTERVALS_MS }
            ?: DEFAULT_SEEK_INTERVAL_MS
        preferences.edit().putLong(KEY_SEEK_INTERVAL_MS, interval).apply()
    }

    /** Whether the live preview is enabled. */
    fun loadLivePreviewEnabled(): Boolean {
        return preferences.getBoolean(KEY_LIVE_PREVIEW_ENABLED, true)
    }

    /** Saves the live-preview setting. */
    fun saveLivePreviewEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_LIVE_PREVIEW_ENABLED, enabled).apply()
    }

    fun loadLivePreviewDelayMs(): Long {
        // Missing means no delay; stored values are clamped, so 5_000 reads as 3_000 and -200
        // reads as 0.
        return preferences.getLong(KEY_LIVE_PREVIEW_DELAY_MS, 0L).coerceIn(0L, 3_000L)
    }

    fun saveLivePreviewDelayMs(delayMs: Long) {
        // Clamping on save as well keeps the stored value inside the range the loader expects.
        preferences.edit().putLong(KEY_LIVE_PREVIEW_DELAY_MS, delayMs.coerceIn(0L, 3_000L)).apply()
    }

    /** Whether BelvaLin remembers the last played live channel on this device. */
    fun loadRememberLastChannel(): Boolean {
        return preferences.getBoolean(KEY_REMEMBER_LAST_CHANNEL, false)
    }

    /** Saves the remember-last-channel setting and clears the stored channel when disabled. */
    fun saveRememberLastChannel(enabled: Boolean) {
        // The flag and the channel removal are two separate edits. Turning the setting off also
        // removes any remembered channel, so re-enabling it later starts empty.
        preferences.edit().putBoolean(KEY_REMEMBER_LAST_CHANNEL, enabled).apply()
        if (!enabled) clearLastChannel()
    }

    /** Whether the remembered channel should be restored. */
    fun loadRestoreLastChannel(): Boolean {
        return preferences.getBoolean(KEY_RESTORE_LAST_CHANNEL, false)
    }

    /** Saves the restore-last-channel behaviour. */
    fun saveRestoreLastChannel(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_RESTORE_LAST_CHANNEL, enabled).apply()
    }

    /** Saves the last played live channel; blank stream ids are ignored. */
    fun saveLastChannel(streamId: String, categoryId: String?) {
        // An early return leaves any previously saved channel untouched.
        if (streamId.isBlank()) return
        // A blank category is turned into null, and putString with null removes the key, so a
        // stale category from an earlier channel is never paired with the new stream id.
        preferences.edit()
            .putString(KEY_LAST_CHANNEL_STREAM_ID, streamId)
            .putString(KEY_LAST_CHANNEL_CATEGORY_ID, categoryId?.takeIf { it.isNotBlank() })
            .apply()
    }

    fun loadLastChannelStreamId(): String? {
        // Returns null both when nothing is stored and when the stored id is blank.
        return preferences.getString(KEY_LAST_CHANNEL_STREAM_ID, null)?.takeIf { it.isNotBlank() }
    }

    fun loadLastChannelCategoryId(): String? {
        return preferences.getString(KEY_LAST_CHANNEL_CATEGORY_ID, null)?.takeIf { it.isNotBlank() }
    }

    fun clearLastChannel() {
        // Both keys are removed in one edit, so the stream id and category are cleared together.
        preferences.edit()
            .remove(KEY_LAST_CHANNEL_STREAM_ID)
            .remove(KEY_LAST_CHANNEL_CATEGORY_ID)
            .apply()
    }

    /** The app version notice that has already been shown to this user. */
    fun loadLastSeenReleaseNotice(): String? {
        // Null means no notice has been marked as seen yet.
        return preferences.getString(KEY_LAST_SEEN_RELEASE_NOTICE, null)
            ?.takeIf { it.isNotBlank() }
    }

    /** Saves the latest version notice as read. */
    fun saveLastSeenReleaseNotice(versionName: String) {
        // Ignoring blank names keeps an empty string from being recorded as a seen version.
        if (versionName.isBlank()) return
        preferences.edit().putString(KEY_LAST_SEEN_RELEASE_NOTICE, versionName).apply()
    }

    /** The selected local theme palette. */
    fun loadThemePreference(): BelvaLinThemePreference {
        // A missing or unknown name falls back to STEEL_BLUE.
        return loadEnum(KEY_THEME_PREFERENCE, BelvaLinThemePreference.STEEL_BLUE)
    }

    /** Saves the selected local theme palette. */
    fun saveThemePreference(theme: BelvaLinThemePreference) {
        saveEnum(KEY_THEME_PREFERENCE, theme)
    }

    /** The selected display density, STANDARD when unset. */
    fun loadDisplayDensityPreference(): BelvaLinDisplayDensityPreference {
        return loadEnum(KEY_DISPLAY_DENSITY_PREFERENCE, BelvaLinDisplayDensityPreference.STANDARD)
    }

    fun saveDisplayDensityPreference(density: BelvaLinDisplayDensityPreference) {
        saveEnum(KEY_DISPLAY_DENSITY_PREFERENCE, density)
    }

    /** The library destination opened when the app starts; a stored legacy TV_GUIDE becomes LIVE_TV. */
    fun loadStartupDestination(): BelvaLinStartupDestination {
        // The raw string is checked before loadEnum. The value is rewritten as LIVE_TV, so this
        // branch runs at most once per stored value.
        if (preferences.getString(KEY_STARTUP_DESTINATION, null) == "TV_GUIDE") {
            saveStartupDestination(BelvaLinStartupDestination.LIVE_TV)
            return BelvaLinStartupDestination.LIVE_TV
        }
        return loadEnum(KEY_STARTUP_DESTINATION, BelvaLinStartupDestination.HOME)
    }

    /** Saves the startup library destination. */
    fun saveStartupDestination(destination: BelvaLinStartupDestination) {
        saveEnum(KEY_STARTUP_DESTINATION, destination)
    }

    /** The latest concrete startup destination used; never LAST_USED. */
    fun loadLastUsedStartupDestination(): BelvaLinStartupDestination {
        // The same one-time rewrite as loadStartupDestination, applied to the last-used key.
        if (preferences.getString(KEY_LAST_USED_STARTUP_DESTINATION, null) == "TV_GUIDE") {
            saveLastUsedStartupDestination(BelvaLinStartupDestination.LIVE_TV)
            return BelvaLinStartupDestination.LIVE_TV
        }
        val destination = loadEnum(
            KEY_LAST_USED_STARTUP_DESTINATION,
            BelvaLinStartupDestination.HOME,
        )
        // A stored LAST_USED is not a concrete tab, so HOME is returned and also written back, and
        // later reads take the normal path.
        return destination.takeUnless { it == BelvaLinStartupDestination.LAST_USED }
            ?: BelvaLinStartupDestination.HOME.also(::saveLastUsedStartupDestination)
    }

    /** Saves the latest concrete startup tab. */
    fun saveLastUsedStartupDestination(destination: BelvaLinStartupDestination) {
        // Rejecting LAST_USED here keeps the key holding only concrete destinations.
        if (destination == BelvaLinStartupDestination.LAST_USED) return
        saveEnum(KEY_LAST_USED_STARTUP_DESTINATION, destination)
    }

    /** The remembered Live TV view. */
    fun loadLiveTvView(): BelvaLinLiveTvView {
        return loadEnum(KEY_LIVE_TV_VIEW, BelvaLinLiveTvView.DEFAULT)
    }

    /** Saves the remembered Live TV view. */
    fun saveLiveTvView(view: BelvaLinLiveTvView) {
        saveEnum(KEY_LIVE_TV_VIEW, view)
    }

    /** Saved Home destination order, followed by any destinations missing from it. */
    fun loadHomeDestinationOrder(): List<BelvaLinHomeDestination> {
        // Names are trimmed before fromSavedName, and any name it maps to null is dropped; a
        // missing key gives an empty list.
        val savedOrder = preferences.getString(KEY_HOME_DESTINATION_ORDER, null)
            ?.split(',')
            ?.mapNotNull { BelvaLinHomeDestination.fromSavedName(it.trim()) }
            .orEmpty()
        // distinct keeps the first occurrence, so saved order wins and unlisted entries follow in
        // declaration order; for example saved "B,A" with entries A, B, C gives B, A, C.
        return (savedOrder + BelvaLinHomeDestination.entries).distinct()
    }

    /** Saves Home destination order. Missing values are appended. */
    fun saveHomeDestinationOrder(destinations: List<BelvaLinHomeDestination>) {
        // The list is completed before it is written, so the stored string always names every
        // destination.
        val order = (destinations + BelvaLinHomeDestination.entries).distinct()
        preferences.edit()
            .putString(KEY_HOME_DESTINATION_ORDER, order.joinToString(",") { it.name })
            .apply()
    }

    /** Saved shortcut order; SPORTS goes after MULTIVIEW when missing, other missing shortcuts are appended. */
    fun loadHomeShortcutOrder(): List<BelvaLinHomeShortcut> {
        // Blank and unknown names are dropped and repeats removed; matching is by exact constant
        // name.
        val saved = preferences.getString(KEY_HOME_SHORTCUT_ORDER, null)
            ?.split(',')
            ?.map { it.trim() }
            ?.filter(String::isNotBlank)
            ?.mapNotNull { value -> BelvaLinHomeShortcut.entries.firstOrNull { it.name == value } }
            ?.distinct()
            .orEmpty()
        // With nothing usable stored, the declaration order is the default.
        if (saved.isEmpty()) return BelvaLinHomeShortcut.entries.toList()
        val ordered = saved.toMutableList()
        // An older saved order without SPORTS gets it placed right after MULTIVIEW; for example
        // [X, MULTIVIEW, Y] becomes [X, MULTIVIEW, SPORTS, Y]. If MULTIVIEW is also absent, SPORTS
        // is appended.
        if (!ordered.contains(BelvaLinHomeShortcut.SPORTS)) {
            val multiView = ordered.indexOf(BelvaLinHomeShortcut.MULTIVIEW)
            if (multiView >= 0) {
                ordered.add(multiView + 1, BelvaLinHomeShortcut.SPORTS)
            } else {
                ordered.add(BelvaLinHomeShortcut.SPORTS)
            }
        }
        // Any other missing shortcuts go at the end in declaration order, so the result always
        // contains every shortcut once.
        BelvaLinHomeShortcut.entries.filter { it !in ordered }.forEach(ordered::add)
        return ordered
    }

    fun saveHomeShortcutOrder(shortcuts: List<BelvaLinHomeShortcut>) {
        // The saved list is completed in declaration order, so it always includes SPORTS and the
        // MULTIVIEW placement rule in the loader no longer applies to it.
        val ordered = shortcuts.distinct().toMutableList()
        BelvaLinHomeShortcut.entries.filter { it !in ordered }.forEach(ordered::add)
        preferences.edit()
            .putString(KEY_HOME_SHORTCUT_ORDER, ordered.joinToString(",") { it.name })
            .apply()
    }

    fun loadEnabledHomeShortcuts(): Set<BelvaLinHomeShortcut> {
        // Only hidden names are stored, so a shortcut with no stored entry counts as enabled, and
        // an empty set means all are enabled.
        val hidden = preferences.getStringSet(KEY_HIDDEN_HOME_SHORTCUTS, emptySet())
            .orEmpty()
        return BelvaLinHomeShortcut.entries.filterNot { it.name in hidden }.toSet()
    }

    fun saveHomeShortcutEnabled(shortcut: BelvaLinHomeShortcut, enabled: Boolean) {
        // The set returned by getStringSet must not be modified, so edits go to a copy that then
        // replaces the stored set.
        val hidden = preferences.getStringSet(KEY_HIDDEN_HOME_SHORTCUTS, emptySet())
            .orEmpty()
            .toMutableSet()
        // Repeated calls with the same value leave the set unchanged.
        if (enabled) hidden.remove(shortcut.name) else hidden.add(shortcut.name)
        preferences.edit().putStringSet(KEY_HIDDEN_HOME_SHORTCUTS, hidden).apply()
    }

    /**
     * A destination stays enabled while any of its preferenceNames is not hidden. It counts as
     * disabled only when every one of those names is in the hidden set.
     */
    fun loadEnabledHomeDestinations(): Set<BelvaLinHomeDestination> {
        val hidden = preferences.getStringSet(KEY_HIDDEN_HOME_DESTINATIONS, emptySet())
            .orEmpty()
        return BelvaLinHomeDestination.entries.filter { destination ->
            destination.preferenceNames.any { it !in hidden }
        }.toSet()
    }

    fun saveHomeDestinationEnabled(
        destination: BelvaLinHomeDestination,
        enabled: Boolean,
    ) {
        // The stored set is copied before editing, as in saveHomeShortcutEnabled.
        val hidden = preferences.getStringSet(KEY_HIDDEN_HOME_DESTINATIONS, emptySet())
            .orEmpty()
            .toMutableSet()
        // All of the destination's names are added or removed together, matching the any-name test
        // in loadEnabledHomeDestinations.
        if (enabled) hidden.removeAll(destination.preferenceNames)
        else hidden.addAll(destination.preferenceNames)
        preferences.edit().putStringSet(KEY_HIDDEN_HOME_DESTINATIONS, hidden).apply()
    }

    /**
     * The type parameter is reified so that enumValues can list the constants of whichever enum
     * the caller asks for.
     */
    private inline fun <reified T : Enum<T>> loadEnum(
        key: String,
        fallback: T,
    ): T {
        val storedValue = preferences.getString(key, null) ?: return fallback
        // A name no longer matching any constant, for example after a rename, quietly yields the
        // fallback.
        return enumValues<T>().firstOrNull { it.name == storedValue } ?: fallback
    }

    private fun saveEnum(key: String, value: Enum<*>) {
        // The constant name is the stored form, so renaming a constant changes what loadEnum can
        // match.
        preferences.edit().putString(key, value.name).apply()
    }

    /**
     * Changing any key string would leave the old stored value unread, and that setting would
     * revert to its default.
     */
    private companion object {
        const val PREFERENCES_NAME = "belvalin_settings"
        const val KEY_AUTOPLAY_NEXT_EPISODE = "autoplay_next_episode"
        const val KEY_PREFERRED_AUDIO_LANGUAGE = "preferred_audio_language"
        const val KEY_PREFERRED_SUBTITLE_LANGUAGE = "preferred_subtitle_language"
        const val KEY_SUBTITLE_BEHAVIOUR = "subtitle_behaviour"
        const val KEY_SEEK_INTERVAL_MS = "seek_interval_ms"
        const val KEY_LIVE_PREVIEW_ENABLED = "live_preview_enabled"
        const val KEY_LIVE_PREVIEW_DELAY_MS = "live_preview_delay_ms"
        const val KEY_REMEMBER_LAST_CHANNEL = "remember_last_channel"
        const val KEY_RESTORE_LAST_CHANNEL = "restore_last_channel"
        const val KEY_LAST_CHANNEL_STREAM_ID = "last_channel_stream_id"
        const val KEY_LAST_CHANNEL_CATEGORY_ID = "last_channel_category_id"
        const val KEY_LAST_SEEN_RELEASE_NOTICE = "last_seen_release_notice"
        const val KEY_THEME_PREFERENCE = "theme_preference"
        const val KEY_DISPLAY_DENSITY_PREFERENCE = "display_density_preference"
        const val KEY_STARTUP_DESTINATION = "startup_destination"
        const val KEY_LAST_USED_STARTUP_DESTINATION = "last_used_startup_destination"
        const val KEY_LIVE_TV_VIEW = "live_tv_view"
        const val KEY_HOME_DESTINATION_ORDER = "home_destination_order"
        const val KEY_HOME_SHORTCUT_ORDER = "home_shortcut_order"
        const val KEY_HIDDEN_HOME_SHORTCUTS = "hidden_home_shortcuts"
        const val KEY_HIDDEN_HOME_DESTINATIONS = "hidden_home_destinations"
        /**
         * The default is itself in VALID_SEEK_INTERVALS_MS, so the fallback in the seek-interval
         * loader and saver always passes the same check.
         */
        const val DEFAULT_SEEK_INTERVAL_MS = 30_000L
        val VALID_SEEK_INTERVALS_MS = setOf(10_000L, 15_000L, 30_000L, 60_000L)
    }
}

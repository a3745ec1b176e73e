/*
 * Checks BelvaLinSettingsStore under Robolectric. It covers the defaults of a fresh store, values
 * read back by a new instance, and the clamping, fallback and repair the loaders apply. The second
 * test writes raw keys straight into the belvalin_settings preferences file and checks how the
 * store maps those names and values when it loads them. A new store instance is opened for each
 * read, so the checks prove what was stored rather than what one object holds.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BelvaLinSettingsStoreTest {
    /**
     * Robolectric gives each test a new application, so the preferences start empty and the
     * defaults below hold.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsRoundTripWithDefaultsAndBounds() {
        val fresh = BelvaLinSettingsStore(context)
        assertEquals(30_000L, fresh.loadSeekIntervalMs())
        assertEquals(0L, fresh.loadLivePreviewDelayMs())
        assertEquals(BelvaLinStartupDestination.HOME, fresh.loadStartupDestination())
        assertEquals(BelvaLinLanguagePreference.AUTO, fresh.loadPreferredAudioLanguage())
        // With nothing saved, the home order is every destination in declaration order.
        assertEquals(BelvaLinHomeDestination.entries, fresh.loadHomeDestinationOrder())

        fresh.saveSeekIntervalMs(15_000L)
        fresh.saveLivePreviewDelayMs(9_000L)
        fresh.saveStartupDestination(BelvaLinStartupDestination.MOVIES)
        fresh.savePreferredSubtitleLanguage(BelvaLinLanguagePreference.FRENCH)
        // The duplicated SERIES is saved on purpose; the loaded order below shows how it is
        // repaired.
        fresh.saveHomeDestinationOrder(listOf(BelvaLinHomeDestination.SERIES, BelvaLinHomeDestination.SERIES))
        fresh.saveLastUsedStartupDestination(BelvaLinStartupDestination.LAST_USED)

        val reopened = BelvaLinSettingsStore(context)
        assertEquals(15_000L, reopened.loadSeekIntervalMs())
        // The saved 9_000 comes back as 3_000, so the delay is clamped from above as well as from
        // below.
        assertEquals(3_000L, reopened.loadLivePreviewDelayMs())
        assertEquals(BelvaLinStartupDestination.MOVIES, reopened.loadStartupDestination())
        assertEquals("fr", reopened.loadPreferredSubtitleLanguage().languageTag)
        // The duplicate collapses to one SERIES, and the destinations missing from the saved list
        // follow in declaration order, so each destination appears exactly once.
        assertEquals(
            listOf(
                BelvaLinHomeDestination.SERIES,
                BelvaLinHomeDestination.LIVE_TV,
                BelvaLinHomeDestination.MOVIES,
                BelvaLinHomeDestination.MEDIA_SERVER_HUB,
            ),
            reopened.loadHomeDestinationOrder(),
        )
        // A last-used value of LAST_USED is not kept; HOME loads instead.
        assertEquals(BelvaLinStartupDestination.HOME, reopened.loadLastUsedStartupDestination())

        // Out-of-range values fall back: an unsupported interval saves the default, a negative
        // delay clamps to 0.
        reopened.saveSeekIntervalMs(20_000L)
        reopened.saveLivePreviewDelayMs(-5L)
        // Each check opens a fresh store, so the value is read from storage.
        assertEquals(30_000L, BelvaLinSettingsStore(context).loadSeekIntervalMs())
        assertEquals(0L, BelvaLinSettingsStore(context).loadLivePreviewDelayMs())
    }

    @Test
    fun storedLegacyAndPartialValuesLoadAsTheCodeRules() {
        // commit writes synchronously, so the store built next already sees these keys.
        context.getSharedPreferences("belvalin_settings", Context.MODE_PRIVATE).edit()
            .putString("startup_destination", "TV_GUIDE")
            .putLong("seek_interval_ms", 20_000L)
            .putString("home_destination_order", "MEDIA_SERVER_LIBRARIES, UNKNOWN,MOVIES")
            .putString("home_shortcut_order", "MULTIVIEW,MOVIES,VPN")
            .commit()

        val store = BelvaLinSettingsStore(context)
        // The stored TV_GUIDE name loads as LIVE_TV. The stored 20_000 is not an accepted
        // interval, so the default 30_000 is returned.
        assertEquals(BelvaLinStartupDestination.LIVE_TV, store.loadStartupDestination())
        assertEquals(30_000L, store.loadSeekIntervalMs())
        // MEDIA_SERVER_LIBRARIES maps to MEDIA_SERVER_HUB, UNKNOWN is dropped, and the remaining
        // destinations are appended in declaration order.
        assertEquals(
            listOf(
                BelvaLinHomeDestination.MEDIA_SERVER_HUB,
                BelvaLinHomeDestination.MOVIES,
                BelvaLinHomeDestination.LIVE_TV,
                BelvaLinHomeDestination.SERIES,
            ),
            store.loadHomeDestinationOrder(),
        )
        // SPORTS goes straight after MULTIVIEW; the rest follow in declaration order.
        val shortcuts = store.loadHomeShortcutOrder()
        // The stored MOVIES does not appear among the first four shortcuts.
        assertEquals(
            listOf(BelvaLinHomeShortcut.MULTIVIEW, BelvaLinHomeShortcut.SPORTS, BelvaLinHomeShortcut.VPN, BelvaLinHomeShortcut.DISCOVERY),
            shortcuts.take(4),
        )
        // The list is as long as the full set of shortcuts, so any shortcut not in the stored
        // string is filled in.
        assertEquals(BelvaLinHomeShortcut.entries.size, shortcuts.size)

        // Turning one destination off removes it from the enabled set that a new store reads; the
        // other three stay enabled by default.
        store.saveHomeDestinationEnabled(BelvaLinHomeDestination.MEDIA_SERVER_HUB, false)
        assertEquals(
            setOf(BelvaLinHomeDestination.LIVE_TV, BelvaLinHomeDestination.MOVIES, BelvaLinHomeDestination.SERIES),
            BelvaLinSettingsStore(context).loadEnabledHomeDestinations(),
        )
    }
}

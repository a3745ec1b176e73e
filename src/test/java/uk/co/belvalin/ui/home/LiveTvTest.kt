package uk.co.belvalin.ui.home

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.LiveStreamFormat
import uk.co.belvalin.data.iptv.LiveStreamPreferenceStore
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = XtreamStandIn().apply { start() }
    private val credentials = XtreamCredentialStore(context)

    /** The app under test; closed after each test so none of its work outlives it. */

    private fun launch(): AppDriver {
        // The account is saved before launch so the app opens on home rather than startup.
        runBlocking { credentials.saveCredentials(server.url, server.username, server.password, markUsed = true) }
        return AppDriver.launch().apply { waitUntil("the home screen") { findTag("home-section") != null } }
    }

    private fun openLiveTv(): AppDriver = launch().apply { click("Live TV") }

    private fun AppDriver.restarted(): AppDriver = restart()

    /** The stream the live player's ExoPlayer was given (the preview and the full screen share it). */
    private fun AppDriver.playingUri(): String? =
        findViews<PlayerView>().firstNotNullOfOrNull { it.player?.currentMediaItem?.localConfiguration?.uri?.toString() }

    /** Presses a remote key in the full screen player, the dialog on top. */
    private fun AppDriver.pressInPlayer(keyCode: Int) {
        // The key events go to the window of the most recent dialog, so !! fails the test if no
        // dialog has a window.
        val window = ShadowDialog.getLatestDialog().window!!.decorView
        // A down and an up event make one full key press.
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    @After
    fun tearDown() {
        AppDriver.closeAll()
        server.close()
        runBlocking { credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) } }
    }

    @Test
    fun aChannelOfACategoryPlaysTheStandInsStreamAndTheKeysStepThroughTheCategory() {
        // HLS gives .m3u8 addresses, and the two settings make the channel play again after the
        // restart below.
        LiveStreamPreferenceStore(context).saveFormat(LiveStreamFormat.HLS)
        BelvaLinSettingsStore(context).apply {
            saveRememberLastChannel(true)
            saveRestoreLastChannel(true)
        }
        val app = openLiveTv()
        app.waitForText("Sport")
        app.click("Sport")
        app.waitForText("Pitch One")
        // The first press previews the channel, the second plays it full screen.
        app.click("Pitch One")
        app.click("Pitch One")
        app.waitUntil("the live player") { app.findTag("live-player") != null }
        val live = "${server.url}/live/${server.username}/${server.password}"
        // Channel 201 is Pitch One; the address ends with its id and .m3u8.
        app.waitUntil("the player to take Pitch One") { app.playingUri() == "$live/201.m3u8" }

        // DOWN steps to the next channel in Sport, 202, and UP steps back to 201.
        app.pressInPlayer(KeyEvent.KEYCODE_DPAD_DOWN)
        app.waitUntil("the next channel") { app.playingUri() == "$live/202.m3u8" }
        app.pressInPlayer(KeyEvent.KEYCODE_DPAD_UP)
        app.waitUntil("the previous channel") { app.playingUri() == "$live/201.m3u8" }
        assertEquals("$live/201.m3u8", app.playingUri())

        // With restoring on, the last channel plays again on the next start.
        val restarted = app.restarted()
        restarted.waitUntil("the restored channel") { restarted.findTag("live-player") != null && restarted.playingUri() == "$live/201.m3u8" }
    }

    @Test
    fun aFavouriteChannelAndCategoryAreInTheFavouritesAfterARestart() {
        val app = openLiveTv()
        app.waitForText("News")
        app.click("News")
        app.waitForText("Harbour News")
        app.longClick("Harbour News")
        app.click("Add to Favourites")
        app.waitForText("Favourite channels")
        // Long-pressing a category rather than a channel opens a menu that offers Pin category.
        app.longClick("Kids")
        app.click("Pin category")

        val restarted = app.restarted()
        restarted.waitUntil("the home screen") { restarted.findTag("home-section") != null }
        restarted.click("Live TV")
        restarted.waitForText("Favourite channels")
        restarted.click("Favourite channels")
        // channel:101 is Harbour News, the channel made a favourite; 102 from the same category
        // must not be listed.
        restarted.waitUntil("the favourite channel") { restarted.findTag("channel:101") != null }
        assertEquals(null, restarted.findTag("channel:102"))
        // The favourites filter keeps the favourite category only.
        restarted.click("Favorites")
        restarted.waitUntil("the favourite category alone") { restarted.findText("Kids") != null && restarted.findText("Sport") == null }
    }

    @Test
    fun aChannelGroupIsMadeFromAChannelAndRenamed() {
        val app = openLiveTv()
        app.waitForText("News")
        app.click("News")
        app.waitForText("Harbour News")
        app.longClick("Harbour News")
        app.click("Add to channel group")
        app.waitForText("Create group")
        app.click("Create group")
        // The group name field is the last editable field on screen.
        app.typeInto(app.editableFields().last(), "Evening")
        app.click("Save group")
        app.waitUntil("the new group ticked") { app.findText("Evening") != null && app.findText("Save group") == null }
        // Ticking and unticking a group leaves Create group making a new one.
        fun tick() = app.nodes().first { it.config.getOrNull(SemanticsProperties.StateDescription)?.endsWith("ncluded") == true }
        // The new group starts ticked, so the first click makes it Not included and the second
        // ticks it again.
        for (state in listOf("Not included", "Included")) {
            app.click(tick())
            app.waitUntil(state) { tick().config[SemanticsProperties.StateDescription] == state }
        }
        app.click("Create group")
        // After the group is ticked again, Create group still opens a fresh Create a group form.
        assertNotNull(app.findText("Create a group"))
        app.click("Cancel")
        app.click("Done")
        app.waitForText("Custom groups")
        app.click("Evening")
        // The group holds only Harbour News, channel 101, so 102 is not shown.
        app.waitUntil("the group's channel") { app.findTag("channel:101") != null && app.findTag("channel:102") == null }

        app.longClick("Evening")
        app.click("Edit group")
        app.waitForText("Rename")
        app.click("Rename")
        app.typeInto(app.editableFields().last(), "Late news")
        app.click("Save group")
        // Saving a rename returns to the group's editor, from which Back to groups leads out.
        app.waitForText("Back to groups")
        app.click("Back to groups")
        app.click("Done")
        app.waitUntil("the renamed group") { app.findText("Late news") != null && app.findText("Evening") == null }
    }

    @Test
    fun aPausedChannelIsHeldInTheTimeshiftBuffer() {
        val app = openLiveTv()
        app.waitForText("Sport")
        app.click("Sport")
        app.waitForText("Pitch One")
        app.click("Pitch One")
        app.click("Pitch One")
        app.waitUntil("the live player") { app.findTag("live-player") != null }
        // MPEG-TS plays through the timeshift buffer the player fills from the stand-in's stream.
        app.waitUntil("the timeshift source") { app.playingUri()?.startsWith("belvalin-timeshift://") == true }
        app.pressInPlayer(KeyEvent.KEYCODE_MEDIA_PAUSE)
        // The PAUSED text shows the player holding its place in the buffer.
        app.waitForText("PAUSED")
    }

    @Test
    fun aPastProgrammeOfAnArchiveChannelPlaysFromTheStandInsArchive() {
        val app = openLiveTv()
        app.waitForText("News")
        app.click("News")
        app.waitForText("City Watch")
        // A channel without an archive offers no catch-up.
        app.longClick("City Watch")
        app.waitForText("Add to channel group")
        // City Watch's menu is open but has no Catch-up entry.
        assertEquals(null, app.findText("Catch-up"))
        // Closes City Watch's menu before Harbour News is long-pressed.
        app.back()
        app.longClick("Harbour News")
        app.click("Catch-up")
        app.waitUntil("the past programmes") { app.findText("Details") != null }
        app.click("Details")
        app.clickTag("programme-action:Play")
        app.waitUntil("the catch-up player") { app.findTag("tv-playback") != null }
        val archive = "${server.url}/timeshift/${server.username}/${server.password}/"
        // The archive address starts with the timeshift path for this account and ends with
        // channel 101 as .ts; the part in between is not checked.
        app.waitUntil("the archived stream") { app.playingUri()?.let { it.startsWith(archive) && it.endsWith("/101.ts") } == true }
    }

    @Test
    fun multiViewPlaysTwoChannelsSideBySide() {
        val app = launch()
        app.click("MultiView")
        // Each tile opens the channel picker for that screen.
        app.clickTag("multiview-tile:0")
        // The tiles read "Choose a channel" too; the picker shows once its categories are loaded.
        app.waitForText("Sport")
        app.click("Sport")
        app.waitUntil("the sport channels") { app.findTag("multiview-channel:201") != null }
        app.clickTag("multiview-channel:201")
        app.clickTag("multiview-tile:1")
        // The second picker opens on News without Sport being chosen, as channel 101 appears with
        // no category click.
        app.waitForText("Choose a channel")
        app.waitUntil("the news channels") { app.findTag("multiview-channel:101") != null }
        app.clickTag("multiview-channel:101")

        val live = "${server.url}/live/${server.username}/${server.password}"
        app.waitUntil("both screens playing") {
            // The addresses of every PlayerView are collected into a set, so the order of the
            // screens does not matter; without HLS saved, both are .ts addresses.
            app.findViews<PlayerView>().mapNotNullTo(HashSet()) { it.player?.currentMediaItem?.localConfiguration?.uri?.toString() } ==
                setOf("$live/201.ts", "$live/101.ts")
        }
    }
}

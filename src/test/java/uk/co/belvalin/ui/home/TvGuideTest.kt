package uk.co.belvalin.ui.home

import android.app.AlarmManager
import android.net.Uri
import android.os.Environment
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import uk.co.belvalin.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminderStore
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.XtreamAccount
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.recordings.BelvaLinRecording
import uk.co.belvalin.recordings.BelvaLinRecordingService
import uk.co.belvalin.recordings.BelvaLinRecordingStore
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

/** The TV guide view of Live TV against the Xtream stand-in, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class TvGuideTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = XtreamStandIn().apply { start() }
    private val credentials = XtreamCredentialStore(context)
    private val reminders = BelvaLinProgrammeReminderStore(context)
    private val recordings = BelvaLinRecordingStore(context)

    @After
    fun tearDown() {
        AppDriver.closeAll()
        server.close()
        // DataStores outlive the test's application, so what the test saved is removed here.
        runBlocking {
            credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) }
            reminders.load().forEach { reminders.remove(it.id) }
            recordings.load().forEach { recordings.remove(it.id) }
        }
    }

    /**
     * start and stop are Unix seconds. A slot is half open, so a programme ends at the second the
     * next one starts.
     */
    private class Slot(val title: String, val start: Long, val stop: Long)

    /** The stand-in lays each channel's schedule (xtream/panel.json) end to end from yesterday 00:00 UTC. */
    private fun scheduled(at: Long, vararg templates: Pair<String, Int>): Slot {
        /**
         * Integer division rounds at down to today's 00:00 UTC, and one day less gives
         * yesterday's; for an at of 86,400 × 10 + 3,600 the walk starts at 86,400 × 9.
         */
        var start = at / 86_400 * 86_400 - 86_400
        var index = 0
        while (true) {
            // The templates repeat in order. With 60, 60 and 30 minutes and at 220 minutes past
            // the start, the walk passes 0–150 and 150–210, then returns the second template's
            // slot, 210–270. The loop ends only if there is at least one template and some
            // template has a positive length.
            val (title, minutes) = templates[index++ % templates.size]
            // An at equal to a slot's end falls in the next slot, so passing a programme's stop
            // returns the programme after it.
            if (at < start + minutes * 60) return Slot(title, start, start + minutes * 60)
            start += minutes * 60
        }
    }

    /**
     * A 150-minute cycle on channel 101.
     */
    private fun harbourNews(at: Long) = scheduled(at, "Morning Headlines" to 60, "Business Hour" to 60, "World Report" to 30)

    /**
     * A 90-minute cycle on the channel below Harbour News.
     */
    private fun cityWatch(at: Long) = scheduled(at, "City Desk" to 30, "Traffic and Weather" to 15, "Council Questions" to 45)

    /** The preview panel's line for the programme under the cursor, e.g. "09:00–10:00   Business Hour". */
    private fun previewLine(slot: Slot): String {
        // Formats in the device's default time zone, the same one the guide's preview line is
        // checked against here. Date takes milliseconds, hence the × 1000.
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        return "${format.format(Date(slot.start * 1000))}–${format.format(Date(slot.stop * 1000))}   ${slot.title}"
    }

    private fun openGuide(): AppDriver {
        runBlocking { credentials.saveCredentials(server.url, server.username, server.password, markUsed = true) }
        // Saved before launch so Live TV opens straight into the guide.
        BelvaLinSettingsStore(context).saveLiveTvView(BelvaLinLiveTvView.TV_GUIDE)
        val driver = AppDriver.launch()
        driver.waitUntil("the home screen") { driver.findTag("home-section") != null }
        driver.click("Live TV")
        driver.waitUntil("the guide") { driver.findTag("guide-channel:101") != null }
        return driver
    }

    @Test
    fun guideShowsTheStandInsProgrammesAtTheirTimesAndMovesThroughThem() {
        val app = openGuide()
        // The current time in seconds, to match Slot.
        val onNow = harbourNews(System.currentTimeMillis() / 1000)
        app.waitForText(previewLine(onNow))

        // Right enters the guide, right again moves to the next programme, down to the next channel.
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // harbourNews(onNow.stop) is the next programme, because the stop second belongs to it.
        app.waitForText(previewLine(harbourNews(onNow.stop)))
        app.press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Down keeps the time, so the cursor lands on the next channel's programme that is running
        // when Harbour News' next programme starts.
        app.waitForText(previewLine(cityWatch(onNow.stop)))

        // Back leaves the guide for the categories; down opens the next one.
        app.back()
        app.press(KeyEvent.KEYCODE_DPAD_DOWN)
        app.waitUntil("the Sport channels") { app.findTag("guide-channel:201") != null }
        assertNotNull(app.findText("Court Side"))

        // A group made here is listed before the provider's categories, and Sport stays selected.
        app.click("Your groups")
        app.waitForText("Create group")
        app.click(app.findText("Create group", exact = true)!!)
        app.typeInto(app.editableFields().last(), "Evening")
        app.click("Save group")
        app.waitUntil("the new group") { app.findText("Evening") != null && app.findText("Save group") == null }
        app.click("Done")
        app.waitUntil("the guide's channels") {
            // Waits for the dialog to close and for some guide-channel row to be back before
            // checking for Sport's channel 201.
            app.findTag("channel-groups-dialog") == null && app.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("guide-channel:") == true }
        }
        assertNotNull(app.findTag("guide-channel:201"))
    }

    @Test
    fun reminderSetFromTheGuideIsListedAndShowsWhenItsProgrammeBegins() {
        val app = openGuide()
        // The programme after the one on now, found from the current programme's stop.
        val next = harbourNews(harbourNews(System.currentTimeMillis() / 1000).stop)
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.waitForText(previewLine(next))
        // OK on a programme that has not started opens its details.
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        app.click("Remind me")
        app.waitForText("Reminders · 1")
        val saved = runBlocking { reminders.load() }.single()
        assertEquals(next.title, saved.title)
        assertEquals("101", saved.channelId)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        // The alarm is compared in milliseconds: the programme's start in seconds × 1000.
        assertEquals(next.start * 1000, alarm?.triggerAtTime)

        app.click("Close")
        app.click("Reminders · 1")
        app.waitUntil("the reminder in the list") { app.findTag("reminder:${saved.id}") != null }
        app.click("Done")

        // A reminder for the programme on now, saved a minute before it began, shows as starting.
        val onNow = harbourNews(System.currentTimeMillis() / 1000)
        // Saved straight to the store while the app runs, so the app must pick up a reminder it
        // did not create itself.
        val due = runBlocking {
            reminders.save(
                session(), null, XtreamStream("101", "Harbour News", null, "10", "harbour.news", null),
                XtreamEpgProgramme(onNow.title, "", onNow.start, onNow.stop), nowSeconds = onNow.start - 60,
            )
        }
        app.waitUntil("the starting reminder") { app.findTag("programme-starting:${due.id}") != null }
        app.click("Watch now")
        // Watch now removes the reminder from the store.
        app.waitUntil("the reminder to be used") { runBlocking { reminders.load() }.none { it.id == due.id } }
        assertTrue(app.findTag("programme-starting:${due.id}") == null)
    }

    @Test
    fun recordingMadeFromTheGuideAppearsInRecordingsAndCanBeDeleted() {
        val app = openGuide()
        val onNow = harbourNews(System.currentTimeMillis() / 1000)
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.click("Details")
        app.click("Record now")
        // Falls back to filesDir when there is no external files directory, so StatFs is set up
        // for whichever path is used.
        val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, "recordings")
        // Registered before Start recording is pressed, so any space reading made then for this
        // directory sees these block counts.
        ShadowStatFs.registerStats(directory, 100_000, 100_000, 100_000)
        app.click("Start recording")
        // The app asked for the recording service; it runs here as Android would start it.
        val intent = shadowOf(context).nextStartedService
        // startCommand(0, 1) passes no flags and start id 1, running the service's start with the
        // intent the app sent.
        Robolectric.buildService(BelvaLinRecordingService::class.java, intent).create().startCommand(0, 1)
        app.waitUntil("the recording to end") {
            // The wait ends when any recording has left the RECORDING state.
            runBlocking { recordings.load() }.any { it.state != BelvaLinRecording.RECORDING }
        }
        val entry = runBlocking { recordings.load() }.single()
        assertEquals(onNow.title, entry.title)

        // The library opened when the recording started; its entry plays and can be deleted.
        app.waitUntil("the recordings screen") { app.findTag("recordings-library") != null }
        app.click(onNow.title)
        app.click("Play")
        app.waitUntil("the recording's playback") {
            app.findViews<PlayerView>().any { it.player?.currentMediaItem?.localConfiguration?.uri?.toString() == entry.uri }
        }
        app.back()
        app.click(onNow.title)
        app.click("Delete…")
        app.click("Delete recording")
        app.waitUntil("the entry to go") { runBlocking { recordings.load() }.isEmpty() }
        // Deleting removes the file itself, whose path is parsed from entry.uri.
        assertFalse(File(Uri.parse(entry.uri).path!!).exists())
        app.waitUntil("the empty library") { app.findText("Your own TV library") != null }
    }

    /**
     * Uses the same server and account as the saved credentials, so the reminder is saved for the
     * signed-in session.
     */
    private fun session() = XtreamSession(
        server.url, server.username, server.password,
        XtreamAccount(true, server.username, "Active", null, 0, 1, server.url),
    )
}

/*
 * Runs BelvaLinRecordingService for real against the XtreamStandIn panel. record starts a
 * recording through the service's start call, runs the intent that call issued, and polls
 * BelvaLinRecordingStore until the entry leaves RECORDING. The tests check what the store kept for
 * a channel that sends a short stream and for a channel the panel refuses. They also check that a
 * second start is refused while the store holds a running recording, with the reason published on
 * startFailure.
 */
package uk.co.belvalin.recordings

import android.net.Uri
import android.os.Environment
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import uk.co.belvalin.data.iptv.XtreamAccount
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.stubs.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class BelvaLinRecordingServiceTest {
    /**
     * Started with each test instance and closed in stop.
     */
    private val standIn = XtreamStandIn().start() as XtreamStandIn
    private val context = RuntimeEnvironment.getApplication()
    private val session = XtreamSession(
        standIn.url,
        standIn.username,
        standIn.password,
        XtreamAccount(true, standIn.username, "Active", null, 0, 2, standIn.url),
    )

    @After
    fun stop() = standIn.close()

    /**
     * Only the stream id changes: the panel serves 101 and refuses 999.
     */
    private fun channel(id: String) = XtreamStream(id, "Harbour News", null, "10", "harbour.news", null)

    /** Starts a recording through the app's own call and runs the service it asks for. */
    private fun record(stream: XtreamStream): BelvaLinRecording = runBlocking {
        // The recordings folder sits under external Movies storage, or under filesDir when that is
        // null. Free space is registered for this path.
        val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, "recordings")
        // Registers blocks for this path with Robolectric's StatFs shadow, so a free-space query
        // on it sees room to record.
        ShadowStatFs.registerStats(directory, 100_000, 100_000, 100_000)
        // Asks for 3_600 seconds, which is longer than the stream the panel sends.
        BelvaLinRecordingService.start(context, session, null, stream, "Morning Headlines", 3_600)
        val intent = shadowOf(context).nextStartedService
        // Flags 0 and start id 1 run onStartCommand as a first start would.
        Robolectric.buildService(BelvaLinRecordingService::class.java, intent).create().startCommand(0, 1)
        withTimeout(10_000) {
            // Keeps polling while the entry with the intent's id is missing or still RECORDING,
            // with a 10 second limit.
            while (BelvaLinRecordingStore(context).load().none { it.id == intent.getStringExtra("id") && it.state != BelvaLinRecording.RECORDING }) {
                delay(50)
            }
        }
        BelvaLinRecordingStore(context).load().single { it.id == intent.getStringExtra("id") }
    }

    @Test
    fun liveChannelIsWrittenToStorageAndTheStoreKeepsTheOutcome() {
        val entry = record(channel("101"))
        // The stand-in sends one MPEG-TS packet and closes the stream, before the hour is up.
        assertEquals(BelvaLinRecording.PARTIAL, entry.state)
        assertEquals("The channel stopped sending video before the recording ended.", entry.message)
        // 188 bytes is one MPEG-TS packet. The file on disk must hold exactly the stored byte
        // count.
        assertEquals(188L, entry.bytes)
        val file = File(Uri.parse(entry.uri).path!!)
        assertEquals(entry.bytes, file.length())
        assertArrayEquals(byteArrayOf(0x47, 0x1F, 0xFF.toByte(), 0x10), file.readBytes().copyOf(4))
        assertEquals("101", entry.channelId)
    }

    @Test
    fun refusedChannelFailsAndASecondRunningRecordingIsRefused() = runBlocking {
        val refused = record(channel("999"))
        assertEquals(BelvaLinRecording.FAILED, refused.state)
        assertEquals("The channel could not be opened for recording.", refused.message)
        assertEquals(0L, refused.bytes)

        // A recording the store still holds as running blocks a new one, and the library is told why.
        BelvaLinRecordingStore(context).update(refused.id) { it.copy(state = BelvaLinRecording.RECORDING) }
        val stored = BelvaLinRecordingStore(context).load().size
        // Cleared first, so the wait below only ends on this start's failure.
        BelvaLinRecordingService.startFailure.value = null
        BelvaLinRecordingService.start(context, session, null, channel("101"), "Morning Headlines", 3_600)
        Robolectric.buildService(BelvaLinRecordingService::class.java, shadowOf(context).nextStartedService)
            .create().startCommand(0, 1)
        withTimeout(10_000) { while (BelvaLinRecordingService.startFailure.value == null) delay(50) }
        assertEquals("A recording is already running. Stop it before starting another.", BelvaLinRecordingService.startFailure.value)
        // The refused start adds no entry to the store.
        assertEquals(stored, BelvaLinRecordingStore(context).load().size)
    }
}

/*
 * Covers a reminder's lifecycle in BelvaLinProgrammeReminderStore, with times in epoch seconds. A
 * programme starting 600 s after now is saved, then saved again under the same key to replace it.
 * Saving is refused once the start has come, and the reminder is claimed for notification exactly
 * once from its start.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BelvaLinProgrammeReminderStoreTest {
    private val session = XtreamSession(
        "http://127.0.0.1:1",
        "viewer",
        "secret",
        XtreamAccount(true, "viewer", "Active", null, 0, 1, "http://127.0.0.1:1"),
    )
    private val stream = XtreamStream("301", "Little Lanterns", null, "12", "little.lanterns", null)

    @Test
    fun savedReminderIsKeptOnceRefusedWhenStartedAndClaimedOnlyOnceWhenDue() = runBlocking {
        val store = BelvaLinProgrammeReminderStore(RuntimeEnvironment.getApplication())
        val now = 1_000_000L
        val programme = XtreamEpgProgramme("Paper Boats", "Cartoon adventures.", now + 600, now + 2_100)

        // The same key p1 with the same channel gives the same reminder id, so the second save
        // overwrites the title.
        val saved = store.save(session, "p1", stream, programme, nowSeconds = now)
        // Saving the same programme again replaces the reminder rather than adding a second one.
        val again = store.save(session, "p1", stream, programme.copy(title = "Paper Boats!"), nowSeconds = now)
        assertEquals(saved.id, again.id)
        assertEquals(listOf("Paper Boats!"), store.load().filter { it.channelId == "301" }.map { it.title })

        // At now + 600 the programme has started, so save throws IllegalArgumentException, which
        // runCatching captures.
        val started = runCatching { store.save(session, "p1", stream, programme, nowSeconds = now + 600) }
        assertTrue(started.exceptionOrNull() is IllegalArgumentException)

        // Before the start nothing is due; at the start the first claim wins and later ones get nothing.
        assertNull(store.claimNotification(saved.id, now + 599))
        // A claim at exactly the start time succeeds, so the due check includes the boundary; that
        // claim uses the reminder up.
        assertEquals(saved.id, store.claimNotification(saved.id, now + 600)?.id)
        assertNull(store.claimNotification(saved.id, now + 601))
    }
}

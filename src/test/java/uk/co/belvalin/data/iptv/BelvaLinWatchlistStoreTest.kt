/*
 * Checks that BelvaLinWatchlistStore keeps saved IPTV titles per profile name across store
 * instances. Each entry carries a source key derived from the Xtream session. observe returns a
 * flow, and first() takes the current list from it.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BelvaLinWatchlistStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * In this test the session is used only to derive the watchlist source key.
     */
    private val session = XtreamSession(
        "http://127.0.0.1:1/",
        "viewer",
        "secret",
        XtreamAccount(true, "viewer", "Active", null, 0, 1, "http://127.0.0.1:1"),
    )

    /**
     * The explicit Unit type is needed because the body ends with assertThrows. Without it, that
     * call's result would become the test's return type, and JUnit needs a void method.
     */
    @Test
    fun savedTitlesStayAcrossStoreInstancesPerProfile() = runBlocking<Unit> {
        // The source is the same whether or not the address ends in a slash.
        val source = belvaLinWatchlistSource(session)
        assertEquals(source, belvaLinWatchlistSource(session.copy(serverUrl = "http://127.0.0.1:1")))
        val film = BelvaLinWatchlistEntry(source, "IPTV", BelvaLinWatchlistKind.IPTV_MOVIE, "501", "The Quiet Lighthouse", "2019", savedAt = 1)
        val show = BelvaLinWatchlistEntry(source, "IPTV", BelvaLinWatchlistKind.IPTV_SERIES, "701", "Harbour Street", savedAt = 2)
        BelvaLinWatchlistStore(context).apply {
            setSaved("adult", film, saved = true)
            setSaved("adult", show, saved = true)
            // Saving again keeps the first saved time.
            setSaved("adult", film.copy(title = "The Quiet Lighthouse (2019)", savedAt = 3), saved = true)
        }

        val reopened = BelvaLinWatchlistStore(context)
        // The show, saved at 2, comes before the film, saved at 1. The film carries its updated
        // title but keeps the savedAt of 1 from its first save.
        assertEquals(listOf(show, film.copy(title = "The Quiet Lighthouse (2019)")), reopened.observe("adult").first())
        // A profile with nothing saved gets an empty list, not an error.
        assertEquals(emptyList<BelvaLinWatchlistEntry>(), reopened.observe("child").first())

        reopened.setSaved("adult", show, saved = false)
        assertEquals(listOf("501"), BelvaLinWatchlistStore(context).observe("adult").first().map { it.mediaId })
        // An entry whose source is not a source key is refused.
        assertThrows(IllegalArgumentException::class.java) {
            // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
            runBlocking { reopened.setSaved("adult", film.copy(sourceKey = "panel"), saved = true) }
        }
    }
}

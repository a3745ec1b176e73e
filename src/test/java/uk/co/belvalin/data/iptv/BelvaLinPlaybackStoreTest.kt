package uk.co.belvalin.data.iptv

import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BelvaLinPlaybackStoreTest {
    private val session = XtreamSession(
        "http://127.0.0.1:1",
        "viewer",
        "secret",
        XtreamAccount(true, "viewer", "Active", null, 0, 1, "http://127.0.0.1:1"),
    )
    private val movie = XtreamMovie("m1", "Film", null, "10", "mp4", null, null)

    @Test
    fun resumePositionPersistsAcrossStoreInstancesAndFinishedMoviesAreDropped() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        BelvaLinPlaybackStore(context).saveMovieProgress(session, movie, positionMs = 60_000, durationMs = 600_000)

        val reopened = BelvaLinPlaybackStore(context)
        assertEquals(60_000L, reopened.loadMovieProgress(session, "m1")?.positionMs)

        // Less than ten seconds in, or 95 % through, clears the movie's progress.
        reopened.saveMovieProgress(session, movie, positionMs = 590_000, durationMs = 600_000)
        assertNull(BelvaLinPlaybackStore(context).loadMovieProgress(session, "m1"))
    }
}

/*
 * Checks that resume positions for movies and episodes survive building a new store on the same
 * context, and that finishing clears a movie or marks an episode watched. The session and media
 * records are built directly with fixed values, so no server runs in these tests.
 */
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
    private val series = XtreamSeries("s1", "Show", null, "20", null, null, null, null, null)
    private val episode = XtreamEpisode("e1", "Pilot", 1, 1, "mkv", null, null, null, null, null)

    @Test
    fun resumePositionPersistsAcrossStoreInstancesAndFinishedMoviesAreDropped() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // 60,000 of 600,000 ms is 10 %, which is past the ten-second minimum and short of 95 %, so
        // the position is kept.
        BelvaLinPlaybackStore(context).saveMovieProgress(session, movie, positionMs = 60_000, durationMs = 600_000)

        val reopened = BelvaLinPlaybackStore(context)
        assertEquals(60_000L, reopened.loadMovieProgress(session, "m1")?.positionMs)

        // Less than ten seconds in, or 95 % through, clears the movie's progress.
        reopened.saveMovieProgress(session, movie, positionMs = 590_000, durationMs = 600_000)
        assertNull(BelvaLinPlaybackStore(context).loadMovieProgress(session, "m1"))
    }

    @Test
    fun episodeResumePersistsAcrossStoreInstancesAndAFinishedEpisodeIsWatched() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // 120,000 of 2,400,000 ms is 5 %, so the episode is kept and appears in Continue Watching.
        BelvaLinSeriesPlaybackStore(context).saveEpisodeProgress(session, series, episode, positionMs = 120_000, durationMs = 2_400_000)

        val reopened = BelvaLinSeriesPlaybackStore(context)
        assertEquals(120_000L, reopened.loadEpisodeProgress(session, "e1")?.positionMs)
        assertEquals(listOf("e1"), reopened.loadContinueWatchingEpisodes(session).map { it.episodeId })

        // 95 % through marks the episode watched, and it leaves Continue Watching.
        reopened.saveEpisodeProgress(session, series, episode, positionMs = 2_300_000, durationMs = 2_400_000)
        assertEquals(true, BelvaLinSeriesPlaybackStore(context).loadEpisodeProgress(session, "e1")?.watched)
        assertEquals(emptyList<String>(), BelvaLinSeriesPlaybackStore(context).loadContinueWatchingEpisodes(session).map { it.episodeId })
    }
}

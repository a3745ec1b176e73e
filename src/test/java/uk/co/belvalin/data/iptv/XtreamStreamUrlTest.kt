/*
 * Builds live, movie, episode and catch-up URLs with the app's URL builders, fetches each one from
 * the XtreamStandIn panel and checks the Content-Type it serves. The session comes from a real
 * authenticate call. The channels, movie and episode come from the same client calls the app
 * makes, so each URL is built from parsed panel data.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.belvalin.stubs.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class XtreamStreamUrlTest {
    private val panel = XtreamStandIn().apply { start() }

    @After
    fun stop() = panel.close()

    /**
     * Fails unless a URL was given and it answers 200. The URL is the assertion message, so a
     * failure shows which call it was, and use closes the response.
     */
    private fun contentTypeServedAt(url: String?): String? =
        OkHttpClient().newCall(Request.Builder().url(requireNotNull(url)).build()).execute().use { response ->
            assertEquals(url, 200, response.code)
            response.header("Content-Type")
        }

    @Test
    fun urlsBuiltForAChannelAMovieAnEpisodeAndACatchUpAreServedByThePanel() = runBlocking {
        val account = XtreamClient.authenticate(panel.url, panel.username, panel.password).getOrThrow()
        val session = XtreamSession(panel.url, panel.username, panel.password, account)
        val channels = XtreamClient.getLiveStreams(session).getOrThrow()
        // Picks the mkv movie, so the URL must carry the container extension the panel reports,
        // which is served as video/x-matroska.
        val movie = XtreamVodClient.getMovies(session).getOrThrow().first { it.containerExtension == "mkv" }
        val series = XtreamSeriesClient.getSeries(session).getOrThrow().first()
        val episode = XtreamSeriesClient.getSeriesDetails(session, series).getOrThrow().seasons.last().episodes.first()

        assertEquals("video/mp2t", contentTypeServedAt(buildXtreamLiveStreamUrl(session, channels[0])))
        assertEquals(
            "application/vnd.apple.mpegurl",
            contentTypeServedAt(buildXtreamLiveStreamUrl(session, channels[0], LiveStreamFormat.HLS)),
        )
        assertEquals("video/x-matroska", contentTypeServedAt(buildXtreamMovieStreamUrl(session, movie)))
        assertEquals("video/mp4", contentTypeServedAt(buildXtreamEpisodeStreamUrl(session, episode)))

        // An hour that ended an hour ago replays on a channel with an archive, and not on one without.
        val now = System.currentTimeMillis() / 1000
        // Start and end fall on whole hours: now rounded down to the hour, minus two hours and
        // minus one hour. For now = 10_000 the hour is 7_200, which gives a programme from 0 to
        // 3_600.
        val programme = XtreamEpgProgramme("Earlier", "", now / 3600 * 3600 - 7200, now / 3600 * 3600 - 3600)
        val archived = channels.first { it.tvArchiveDays > 0 }
        assertEquals("video/mp2t", contentTypeServedAt(buildXtreamCatchUpUrl(session, archived, programme)))
        // A channel whose tvArchiveDays is 0 gets no catch-up URL at all; the builder returns
        // null.
        assertNull(buildXtreamCatchUpUrl(session, channels.first { it.tvArchiveDays == 0 }, programme))
    }
}

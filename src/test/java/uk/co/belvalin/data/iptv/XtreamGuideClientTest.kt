/*
 * Runs XtreamGuideClient against the panel served by XtreamStandIn. It checks that programmes from
 * the full XMLTV guide and from the per-stream short EPG land at the expected times. It checks
 * that a refresh is written to disk and read back unchanged, and that a rejected password comes
 * back as an HTTP 401 failure. harbourNewsNow works out, apart from the client, which Harbour News
 * programme should be on at a given second. onAt picks the single programme in a list that covers
 * that second, so both sides compare as (title, start, end) triples.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.stubs.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class XtreamGuideClientTest {
    /**
     * Built together with the class instance, so each test gets its own server, which stop closes
     * after the test.
     */
    private val standIn = XtreamStandIn().start() as XtreamStandIn
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The account zone defaults to Europe/London. The XMLTV check swaps it out to show that the
     * zone does not move the times.
     */
    private fun session(password: String = standIn.password) = XtreamSession(
        standIn.url,
        standIn.username,
        password,
        XtreamAccount(true, standIn.username, "Active", null, 0, 2, standIn.url, "Europe/London"),
    )

    @After
    fun stop() = standIn.close()

    /** Harbour News repeats 60, 60 and 30 minute programmes from 00:00 UTC yesterday. */
    private fun harbourNewsNow(now: Long): Triple<String, Long, Long> {
        // Rounds now down to midnight UTC and steps back one day to reach the schedule's start.
        // For example, now = 100_000 gives 1 * 86_400 - 86_400 = 0.
        val from = now / 86_400 * 86_400 - 86_400
        // One cycle of the three programmes lasts 9_000 seconds (60 + 60 + 30 minutes), and this
        // finds the start of the current cycle. For now = 100_000 and from = 0, cycleStart =
        // 99_000 and intoCycle = 1_000, so Morning Headlines runs from 99_000 to 102_600.
        val cycleStart = from + (now - from) / 9_000 * 9_000
        val intoCycle = now - cycleStart
        return when {
            intoCycle < 3_600 -> Triple("Morning Headlines", cycleStart, cycleStart + 3_600)
            intoCycle < 7_200 -> Triple("Business Hour", cycleStart + 3_600, cycleStart + 7_200)
            else -> Triple("World Report", cycleStart + 7_200, cycleStart + 9_000)
        }
    }

    /**
     * single throws when no programme covers now or when more than one does, so a gap or an
     * overlap in the parsed guide fails here as well.
     */
    private fun List<XtreamEpgProgramme>.onAt(now: Long) =
        single { now >= it.startEpochSeconds && now < it.endEpochSeconds }
            .let { Triple(it.title, it.startEpochSeconds, it.endEpochSeconds) }

    @Test
    fun channelGuideFromXmlTvAndShortEpgPutsProgrammesAtTheirTimes() = runBlocking {
        val streams = XtreamClient.getLiveStreams(session()).getOrThrow()
        val harbour = streams.first { it.id == "101" }

        // forceRefresh = true skips any guide cached by an earlier call, so the request reaches
        // the server each time.
        val xmlTv = XtreamGuideClient.getProviderProgrammesForStreams(context, session(), streams, forceRefresh = true)
            .getOrThrow()
        val now = System.currentTimeMillis() / 1000
        assertEquals(harbourNewsNow(now), xmlTv.getValue("101").onAt(now))
        // The XMLTV keeps the six hours behind and 48 hours ahead of now.
        assertTrue(xmlTv.getValue("101").first().endEpochSeconds > now - 6 * 3_600)
        // The last programme must start more than 40 hours ahead, which is a looser bound than the
        // 48 hours the comment names.
        assertTrue(xmlTv.getValue("101").last().startEpochSeconds > now + 40 * 3_600)
        // The XMLTV times carry their own offset, which wins over the zone the account names.
        val tokyo = session().run { copy(account = account.copy(serverTimezone = "Asia/Tokyo")) }
        val offsetKept = XtreamGuideClient.getProviderProgrammesForStreams(context, tokyo, streams, forceRefresh = true)
            .getOrThrow()
        assertEquals(harbourNewsNow(now), offsetKept.getValue("101").onAt(now))

        // getProgrammesForStreams asks for the short EPG of only the streams it is given, here
        // just Harbour News. Its description is checked as well as its times.
        val shortEpg = XtreamGuideClient.getProgrammesForStreams(context, session(), listOf(harbour), forceRefresh = true)
            .getOrThrow().getValue("101")
        assertEquals(harbourNewsNow(now), shortEpg.onAt(now))
        assertEquals("The main stories of the day.", shortEpg.first { it.title == "Morning Headlines" }.description)
    }

    @Test
    fun refreshedGuideIsSavedAndReadBackAndAWrongPasswordIsRefused() = runBlocking {
        val streams = XtreamClient.getLiveStreams(session()).getOrThrow()
        // refresh fills XtreamGuideClient.cachedGuide and the disk copy. The panel serves five
        // channels.
        val status = XtreamGuideClient.refresh(context, session(), streams).getOrThrow()
        assertEquals(5, status.channelCount)

        // The disk copy holds the same programmes, descriptions included.
        val sessionKey = XtreamGuideClient.buildSessionKey(session())
        val saved = XtreamGuideClient.readDiskCache(context, sessionKey)!!
        assertEquals(XtreamGuideClient.cachedGuide!!.programmesByChannelId, saved.programmesByChannelId)
        assertEquals("Local news and weather.", saved.programmesByChannelId.getValue("city.watch").first { it.title == "City Desk" }.description)

        // Only the password differs from the working session. forceRefresh makes the request go
        // out instead of returning the cached guide, so the 401 arrives as the failure of the
        // Result.
        val refused = XtreamGuideClient.getProviderProgrammesForStreams(context, session("wrong"), streams, forceRefresh = true)
        assertEquals("TV Guide request returned HTTP 401.", refused.exceptionOrNull()?.message)
    }
}
